/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): asks for an
 * MCS public key by MCS role, or by the class, device and property the key guards.
 */
package cern.rbac.common.impl.request;

public class McsKeyRequestBuilder extends AbstractRequestBuilder<McsKeyRequest> {

    public static McsKeyRequestBuilder newInstance() {
        return new McsKeyRequestBuilder();
    }

    public void setDeviceClass(String deviceClass) {
        set(RequestParameterType.DEVICE_CLASS, deviceClass);
    }

    public void setDevice(String device) {
        set(RequestParameterType.DEVICE, device);
    }

    public void setProperty(String property) {
        set(RequestParameterType.PROPERTY, property);
    }

    public void setMCSRole(String role) {
        set(RequestParameterType.MCS_ROLE, role);
    }

    @Override
    public McsKeyRequest buildRequest() {
        return new McsKeyRequest(parameters);
    }
}
