/*
 * Requests a software version report and carries the answer back in the same packet. A request
 * names a target version. addReport turns the packet into a response, whose rows travel in the
 * binary blob as a compressed UTF-8 JSON array rather than as a field.
 */
package com.seltanex.protocols.carrier;

import com.google.gson.Gson;
import com.seltanex.util.SoftwareVersionReportData;
import com.seltanex.util.Utilities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MsgSoftwareVersionReport extends CarrierControlPacket {

    public static final int ID = 203;
    private boolean isRequest = false;
    private String targetSoftwareVersion = null;
    private boolean includeDisconnectedUnits = false;

    private transient List<SoftwareVersionReportData> report = null;

    public MsgSoftwareVersionReport() {
        super();
    }

    /**
     * Setting a target is what marks the packet as a request; without it a new packet reports
     * isRequest as false.
     */
    public void setTargetSoftwareVersion(String version) {
        targetSoftwareVersion = version;
        isRequest = true;
    }

    /**
     * Whether the report also lists units that are not connected now.
     */
    public void setIncludeDisconnectedUnits(boolean include) {
        includeDisconnectedUnits = include;
    }

    public boolean includeDisconnectedUnits() {
        return includeDisconnectedUnits;
    }

    public String getTargetSoftwareVersion() {
        return targetSoftwareVersion;
    }

    public boolean isResponse() {
        return !isRequest();
    }

    public boolean isRequest() {
        return isRequest;
    }

    /**
     * The list is kept, not copied, so a later readBinaryBlob clears and refills that same list.
     */
    public void addReport(List<SoftwareVersionReportData> newReport) {
        report = newReport;
        isRequest = false;
    }

    public boolean hasReport() {
        return report != null && !report.isEmpty();
    }

    public List<SoftwareVersionReportData> getReport() {
        return report;
    }


    // Binary Blob Code

    @Override
    public boolean needBinaryBlob() { return true; }

    @Override
    public void readBinaryBlob(byte[] rawData) {
        if(rawData != null && rawData.length > 0) {
            byte[] data = Utilities.decompress(rawData);
            String json = new String(data, StandardCharsets.UTF_8);

            Gson gson = new Gson();
            SoftwareVersionReportData[] inbound = gson.fromJson(json, SoftwareVersionReportData[].class);

            // A JSON null or an empty array leaves report untouched; otherwise the existing list
            // is emptied and refilled, so its contents are replaced rather than appended to.
            if(inbound != null && inbound.length > 0) {
                if(report == null) {
                    report = new ArrayList<>(inbound.length);
                } else {
                    report.clear();
                }

                report.addAll(Arrays.asList(inbound));
            }
        } else {
            // Zero bytes mean no report, so an empty report list, which getBinaryBlob sends as
            // zero bytes, arrives as null.
            report = null;
        }
    }

    @Override
    public byte[] getBinaryBlob() {
        // hasReport is false for an empty list, so only non-empty reports are serialised and
        // compressed.
        if(hasReport()) {
            SoftwareVersionReportData[] outbound = report.toArray(new SoftwareVersionReportData[0]);

            Gson gson = new Gson();
            String json = gson.toJson(outbound);

            if(json != null && !json.isEmpty()) {
                // Convert to bytes and return
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                return Utilities.compress(bytes);
            }
        }
        return new byte[0];
    }


    @Override
    public int getID() {
        return ID;
    }

    @Override
    public void invoke(CarrierControlPacketHandler h) {
        h.getSoftwareVersionReport(this);
    }
}
