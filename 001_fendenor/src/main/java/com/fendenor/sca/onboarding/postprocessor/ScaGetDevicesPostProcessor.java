/*
 * Expands the bare device identifiers in a devices param into a devices dataset of detailed
 * records. For each array entry it takes the value field as the device id and calls the getDevice
 * operation of the SCAScimApis service. It copies friendlyName, registeredOn and status from that
 * response into a record. The raw devices param is then removed, and the dataset is added even
 * when no devices came back, so it may be empty.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.FabricServiceExecutor;

import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaGetDevicesPostProcessor implements DataPostProcessor2 {
    private static final Logger LOG = LoggerFactory.getLogger(ScaGetDevicesPostProcessor.class);

    @Override
    public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
            throws Exception {

        Dataset deviceDataSet = new Dataset("devices");
        String devices = result.getParamValueByName("devices");

        if (devices != null) {
            // The string lookup only tests that the param exists; the entries themselves are read
            // from the param's object value, a JSON array whose items are cast to string maps.
            JSONArray deviceArray = (JSONArray) result.getParamByName("devices").getObjectValue();
            int noOfDevices = deviceArray.size();
            for (int i = 0; i < noOfDevices; i++) {
                Map<String, String> deviceDetails = new HashMap<>();
                deviceDetails = (Map<String, String>) deviceArray.get(i);
                String deviceId = deviceDetails.get("value");
                Map<String, Object> requestParamMap = new HashMap<>();
                requestParamMap.put("pushDeviceId", deviceId);
                // One blocking service call is made per device, one after another, so three
                // devices mean three sequential getDevice calls.
                Result getDeviceDetails = FabricServiceExecutor.invokeService("SCAScimApis", "getDevice", requestParamMap,
                        null, null, Boolean.FALSE);

                // Fields missing from the getDevice response become empty strings rather than
                // nulls, so every record carries all four params.
                String friendlyName = "";
                String registeredOn = "";
                String status = "";
                if (getDeviceDetails.getParamByName("friendlyName") != null) {
                    friendlyName = getDeviceDetails.getParamByName("friendlyName").getValue();
                }
                if (getDeviceDetails.getParamByName("registeredOn") != null) {
                    registeredOn = getDeviceDetails.getParamByName("registeredOn").getValue();
                }
                if (getDeviceDetails.getParamByName("status") != null) {
                    status = getDeviceDetails.getParamByName("status").getValue();
                }
                Record record = new Record();
                record.addParam("id", deviceId);
                record.addParam("status", status);
                record.addParam("friendlyName", friendlyName);
                record.addParam("registeredOn", registeredOn);
                deviceDataSet.addRecord(record);
            }
        }
        // Added outside the presence check so the response shape is the same whether or not
        // devices were found.
        result.addDataset(deviceDataSet);
        result.removeParamByName("devices");
        return result;
    }
}
