package com.sunmi.printer.services;

import static org.junit.Assert.assertEquals;

import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.models.Device;
import com.sunmi.printer.network.ApiResponses;
import com.sunmi.printer.network.RetrofitClient;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    private static Object getDevice(String id) {
        AtomicReference<Object> result = new AtomicReference<>();
        new DeviceService(TestEnv.context()).getDevice(id, new DeviceService.SingleDeviceCallback() {
            @Override
            public void onSuccess(Device device) {
                result.set(device);
            }

            @Override
            public void onError(String message) {
                result.set(message);
            }
        });
        TestEnv.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void getDeviceGivesOneDeviceAnd404ForUnknownId() throws IOException {
        TestEnv.setUp();
        TestEnv.activate();
        TestEnv.login("ana@example.com", "secreto");
        String token = "Bearer " + PreferencesManager.getInstance(TestEnv.context()).getUserToken();
        String id = RetrofitClient.getApiService()
                .createDevice(new ApiResponses.CreateDeviceRequest("Caja 1", "V2", "57mm", "USB"), token)
                .execute().body().device.getId();

        Device device = (Device) getDevice(id);
        assertEquals("Caja 1", device.getName());
        assertEquals("V2", device.getModel());
        assertEquals("57mm", device.getPrinterSize());
        assertEquals("Error: 404", getDevice("999"));
    }
}
