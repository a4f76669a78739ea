/*
 * Queues outgoing messages per device address: each address maps to an insertion-ordered
 * id-to-message map, and a parallel map keeps the device entity. putMessgae adds or replaces a
 * message and returns that device's queue size. getFast removes one device's whole batch and
 * returns it with its entity. nextAddress only peeks at which address would be taken next. Both
 * maps are shared static state, changed only by the two synchronized methods.
 */
package com.cysafen.bleControl;

import com.cysafen.bleControl.Ble.LocalDeviceEntity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageMap {

    private static Map<String, LinkedHashMap<Integer, String>> map = new ConcurrentHashMap<>();

    private static Map<String, LocalDeviceEntity> deviceMap = new ConcurrentHashMap<>();

    /**
     * Reusing an id for the same address overwrites the earlier text and does not grow the count;
     * for example, ids 1, 2, 1 return sizes 1, 2, 2.
     */
    public static synchronized int putMessgae(LocalDeviceEntity device, int id, String message) {
        String address = device.getAddress();
        deviceMap.put(address, device);
        LinkedHashMap<Integer, String> mesaageMap = map.get(address);
        if (mesaageMap == null) {
            mesaageMap = new LinkedHashMap<>();
        }
        mesaageMap.put(id, message);
        map.put(address, mesaageMap);
        return mesaageMap.size();
    }

    /**
     * Returns null when nothing is queued, otherwise {LocalDeviceEntity, LinkedHashMap} for
     * whichever key ConcurrentHashMap iteration yields first, which is not necessarily the
     * earliest queued address.
     */
    public static synchronized Object[] getFast() {
        Object[] result = null;
        if (map.size() != 0) {
            Iterator<String> iterator = map.keySet().iterator();

            if (iterator.hasNext()) {
                String address = map.keySet().iterator().next();
                LocalDeviceEntity device = deviceMap.remove(address);
                LinkedHashMap<Integer, String> mess = map.remove(address);
                result = new Object[]{device, mess};
            }
        }
        return result;
    }

    //获取下次发送的设备地址
    //-1 以及信息发送完毕
    public static String nextAddress() {
        // "-1" is the sentinel meaning that no address is queued.
        String address = "-1";
        if (MessageMap.map.size() == 0) {
            address = "-1";
        } else {
            Iterator<String> iterator = MessageMap.map.keySet().iterator();
            if (iterator.hasNext()) {
                address = MessageMap.map.keySet().iterator().next();
            } else {
                address = "-1";
            }
        }
        return address;
    }
}
