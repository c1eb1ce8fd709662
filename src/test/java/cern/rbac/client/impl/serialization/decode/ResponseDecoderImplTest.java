/*
 * Checks that the response decoder turns a serialized Data into a map keyed by
 * ResponseParameterType. The keys keep the order the entries were appended, status becomes a
 * ResponseStatus, process time stays an int, and other entries stay text. An entry name the
 * decoder does not know makes it throw IllegalArgumentException.
 */
package cern.rbac.client.impl.serialization.decode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.cmw.data.Data;
import cern.cmw.data.DataFactory;
import cern.rbac.common.impl.response.ResponseParameterType;
import cern.rbac.common.impl.response.ResponseStatus;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ResponseDecoderImplTest {

    /**
     * Builds the decoder's input as the UTF-8 bytes of the serializer's text form of the Data, so
     * these tests follow that format rather than hand-written bytes.
     */
    private static byte[] serialized(Data data) {
        return DataFactory.createDataSerializer().serializeToString(data).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void statusAndProcessTimeAreTypedAndOtherEntriesAreTextInOrder() {
        Data data = DataFactory.createData();
        data.append("status", "ERROR");
        data.append("process-time", 7);
        data.append("exception", "Unknown name: X");

        Map<ResponseParameterType, Object> params = new ResponseDecoderImpl().decodeResponse(serialized(data));

        // Comparing the key set as a list checks order as well as membership.
        assertEquals(List.of(ResponseParameterType.STATUS, ResponseParameterType.PROCESS_TIME, ResponseParameterType.EXCEPTION),
                List.copyOf(params.keySet()));
        assertEquals(ResponseStatus.ERROR, params.get(ResponseParameterType.STATUS));
        // Compared as an Integer, so the decoder must return the int from the "i" entry, not the
        // text "7".
        assertEquals(7, params.get(ResponseParameterType.PROCESS_TIME));
        assertEquals("Unknown name: X", params.get(ResponseParameterType.EXCEPTION));
    }

    @Test
    void anUnknownEntryIsRejected() {
        Data data = DataFactory.createData();
        data.append("no-such-entry", "x");

        // No ResponseParameterType matches this name, and the decoder must fail rather than skip
        // the entry.
        assertThrows(IllegalArgumentException.class, () -> new ResponseDecoderImpl().decodeResponse(serialized(data)));
    }
}
