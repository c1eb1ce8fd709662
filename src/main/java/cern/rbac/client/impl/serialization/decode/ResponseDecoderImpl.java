/*
 * Parses a response body as UTF-8 text into a CMW Data object, then turns each of its entries into
 * a ResponseParameterType key with a value of the type that parameter needs.
 */
package cern.rbac.client.impl.serialization.decode;

import cern.cmw.data.Data;
import cern.cmw.data.DataFactory;
import cern.cmw.data.DataSerializer;
import cern.rbac.client.serialization.decode.ResponseDecoder;
import cern.rbac.common.impl.response.ResponseParameterType;
import cern.rbac.common.impl.response.ResponseStatus;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @see ResponseDecoder
 */
public class ResponseDecoderImpl implements ResponseDecoder {

    @Override
    public Map<ResponseParameterType, Object> decodeResponse(byte[] httpResponse) {
        DataSerializer serializer = DataFactory.createDataSerializer();
        Data data = serializer.deserializeFromString(new String(httpResponse, StandardCharsets.UTF_8));

        Map<ResponseParameterType, Object> params = new LinkedHashMap<>();

        for (String entryName : data.getEntryNames()) {
            ResponseParameterType type = ResponseParameterType.fromString(entryName);
            Object value;
            // STATUS becomes a ResponseStatus and PROCESS_TIME an int; every other parameter is
            // read as a string.
            switch (type) {
                case STATUS:
                    value = ResponseStatus.fromString(data.getString(entryName));
                    break;
                case PROCESS_TIME:
                    value = data.getInt(entryName);
                    break;
                default:
                    value = data.getString(entryName);
                    break;
            }
            params.put(type, value);
        }
        // The LinkedHashMap keeps entries in the order Data lists them, and callers get a view
        // they cannot modify.
        return Collections.unmodifiableMap(params);
    }
}
