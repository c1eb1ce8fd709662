/*
 * Turns a request's parameters into an application/x-www-form-urlencoded body of name=value pairs
 * joined by &, after adding the process's application id. The parameters are copied into an
 * EnumMap, so pairs come out in RequestParameterType declaration order, and each value is written
 * by a helper chosen by its runtime type.
 */
package cern.rbac.client.impl.serialization.encode;

import cern.accsoft.commons.util.proc.ProcUtils;
import cern.rbac.client.serialization.encode.EncodingException;
import cern.rbac.client.serialization.encode.RequestEncoder;
import cern.rbac.common.RbaToken;
import cern.rbac.common.TokenType;
import cern.rbac.common.authorization.Operation;
import cern.rbac.common.impl.request.AbstractRequest;
import cern.rbac.common.impl.request.RequestParameterType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * @see RequestEncoder
 */
public class RequestEncoderImpl implements RequestEncoder {

    /**
     * Read once when the class is loaded and sent with every encoded request.
     */
    private static final String APP_ID = ProcUtils.getOfficialApplicationId();

    @Override
    public String encodeRequest(AbstractRequest request) {
        StringBuilder builder = new StringBuilder();

        Map<RequestParameterType, Object> params = getParamsMap(request);

        Iterator<Map.Entry<RequestParameterType, Object>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            try {
                Map.Entry<RequestParameterType, Object> entry = it.next();
                final Object value = entry.getValue();

                // The name comes before the value, and & is added only while more entries remain,
                // so two entries give a=1&b=2 with no trailing separator.
                builder.append(entry.getKey().getName()).append("=");

                if (value instanceof String[]) {
                    addStringArrayParam(value, builder, entry);
                } else if (value instanceof byte[]) {
                    addByteParam(value, builder);
                } else if (value instanceof String) {
                    addStringParam(value, builder);
                } else if (value instanceof TokenType) {
                    addTokenTypeParam(value, builder);
                } else if (value instanceof RbaToken) {
                    addRbaTokenParam(value, builder);
                } else if (value instanceof Operation) {
                    addOperationParam(value, builder);
                } else {
                    // Any other type is written as its unencoded string form; a null value becomes
                    // the text null.
                    builder.append(value);
                }

                if (it.hasNext()) {
                    builder.append("&");
                }
            } catch (UnsupportedEncodingException uee) {
                // Within this try, only the helpers' UTF-8 calls throw this checked exception, and
                // it is rethrown unchecked.
                throw new EncodingException(uee);
            }
        }

        return builder.toString();
    }

    private Map<RequestParameterType, Object> getParamsMap(AbstractRequest request) {
        // The copy leaves the request's own map untouched, and the put overwrites any application
        // id the request carried.
        Map<RequestParameterType, Object> params = new EnumMap<>(request.getParameters());
        params.put(RequestParameterType.APPLICATION_ID, APP_ID);
        return params;
    }

    private void addStringArrayParam(final Object value, StringBuilder builder,
            Map.Entry<RequestParameterType, Object> entry) throws UnsupportedEncodingException {
        String[] values = (String[]) value;
        // Repeats the parameter name for each element, e.g. {"a","b"} under n gives n=a&n=b; an
        // empty array leaves just n= with an empty value.
        for (int i = 0; i < values.length; i++) {
            builder.append(URLEncoder.encode(values[i], "UTF-8"));

            if (i < values.length - 1) {
                builder.append("&").append(entry.getKey().getName()).append("=");
            }
        }
    }

    private void addByteParam(final Object value, StringBuilder builder) throws UnsupportedEncodingException {
        // The bytes are read as UTF-8 text before being URL-encoded.
        builder.append(URLEncoder.encode(new String((byte[]) value, "UTF-8"), "UTF-8"));
    }

    private void addRbaTokenParam(final Object value, StringBuilder builder) throws UnsupportedEncodingException {
        // Base64 output may contain +, / and =, so the text is URL-encoded as well.
        byte[] bytes = Base64.encodeBase64(((RbaToken) value).getEncoded());
        builder.append(URLEncoder.encode(new String(bytes, "UTF-8"), "UTF-8"));
    }

    private void addTokenTypeParam(final Object value, StringBuilder builder) {
        // Sends the constant's position in TokenType, so reordering its constants changes the
        // value on the wire.
        builder.append(((TokenType) value).ordinal());
    }

    private void addOperationParam(final Object value, StringBuilder builder) {
        // The operation name is appended without URL encoding.
        builder.append(((Operation) value).getName());
    }

    private void addStringParam(final Object value, StringBuilder builder) throws UnsupportedEncodingException {
        builder.append(URLEncoder.encode((String) value, "UTF-8"));
    }
}
