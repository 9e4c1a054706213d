package com.syneto.stubs;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the reporting API, on loopback: POST v1/upload takes {operation_id, file_id,
 * file_mime_type, file (base64)} and stores the file under its id.
 */
public class ReportingServer extends SignedApiServer {

    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final Map<String, String> mOperations = new ConcurrentHashMap<>();

    public ReportingServer() throws Exception {
        super("/v1/upload");
    }

    /** The files received, by file id. */
    public Map<String, byte[]> getFiles() {
        return mFiles;
    }

    /** The operation id each file was sent for, by file id. */
    public Map<String, String> getOperations() {
        return mOperations;
    }

    @Override
    JSONObject handle(JSONObject request) throws Exception {
        String fileId = request.getString("file_id");
        mFiles.put(fileId, Base64.getDecoder().decode(request.getString("file")));
        mOperations.put(fileId, request.getString("operation_id"));
        return new JSONObject().put("status", 0).put("file_id", fileId);
    }
}
