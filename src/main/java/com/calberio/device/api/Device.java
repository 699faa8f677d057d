/*
 * Holds the state of one device as plain fields with getters and setters, and can copy that state
 * into a new object of another class by reflection. DeviceApiImpl reads isRemote to choose between
 * remote and LAN delivery, and builds the remote topic path from n_company, n_producteId and
 * sysId. instanceSubClass is the only method with logic: it creates an instance of the given class
 * and passes each field to the setter whose name matches. The boolean flags start false and every
 * other field keeps its Java default until a setter runs.
 */
package com.calberio.device.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Device {

    long id; // 设备id
    int type; // 设备类型
    String host; // ip地址
    String version; // 版本号
    String sysId; // 设备系统id
    String name; // 设备名称
    boolean isOnline = false; // 在线状态
    boolean isBind = false;
    boolean isCurrent = false;
    String model;
    int n_devType;
    String n_model;
    /**
     * Chooses the delivery path in DeviceApiImpl.execFunc: true sends over the remote topic, false
     * over the LAN.
     */
    boolean isRemote;
    /**
     * Joined with n_company and sysId as /n_company/n_producteId/sysId to form the in and out
     * topics; for example company c1, product p9 and sysId s5 give /c1/p9/s5/in.
     */
    String n_producteId;
    String n_company;
    /**
     * Capitalised unlike the other fields; getState and setState read and write it, and
     * instanceSubClass copies it through any method whose name ends in setState.
     */
    int State;
    String productId;
    String companyId;
    int versionCode;
    /**
     * Starts false like the other flags, so a device counts as not needing an update until
     * setNeedUpdate is called.
     */
    boolean isNeedUpdate = false;
    String deviceId;

    public boolean isNeedUpdate() {
        return isNeedUpdate;
    }

    public void setNeedUpdate(final boolean isNeedUpdate) {
        this.isNeedUpdate = isNeedUpdate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(final String productId) {
        this.productId = productId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(final String companyId) {
        this.companyId = companyId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(final int versionCode) {
        this.versionCode = versionCode;
    }

    public void setN_company(final String n_company) {
        this.n_company = n_company;
    }

    public String getN_company() {
        return n_company;
    }

    public String getN_producteId() {
        return n_producteId;
    }

    public void setN_producteId(final String n_producteId) {
        this.n_producteId = n_producteId;
    }

    public boolean isBind() {
        return isBind;
    }

    public int getState() {
        return State;
    }

    public void setState(final int state) {
        State = state;
    }

    public void setBind(final boolean isBind) {
        this.isBind = isBind;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(final String sysId) {
        this.sysId = sysId;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(final boolean isOnline) {
        this.isOnline = isOnline;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(final boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    public boolean isRemote() {
    return isRemote;
}

    public void setRemote(final boolean isRemotes) {
    this.isRemote = isRemotes;
}

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public String getModel() {
        return model;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    public int getN_devType() {
        return n_devType;
    }

    public void setN_devType(final int n_devType) {
        this.n_devType = n_devType;
    }

    public String getN_model() {
        return n_model;
    }

    public void setN_model(final String n_model) {
        this.n_model = n_model;
    }

    /**
     * Returns null when the class cannot be instantiated or a setter call fails; c needs an
     * accessible no-argument constructor for newInstance to succeed.
     */
    public Object instanceSubClass(final Class c) {
        try {
            final Object obj = c.newInstance();
            // getMethods lists public methods including inherited ones, so a subclass of Device
            // receives every value through the setters it inherits.
            final Method[] methodLi = c.getMethods();
            for (int i = 0; i < methodLi.length; i++) {
                // Matching uses endsWith, so any public method whose name ends in one of these
                // setter names gets the value, and the first matching branch wins. Primitive
                // fields are boxed for invoke and must fit the parameter type by widening at most:
                // a target with setId(int) would get a long and throw IllegalArgumentException,
                // which ends the copy.
                if (methodLi[i].getName().endsWith("setBind")) {
                    methodLi[i].invoke(obj, isBind);
                } else if (methodLi[i].getName().endsWith("setState")) {
                    methodLi[i].invoke(obj, State);
                } else if (methodLi[i].getName().endsWith("setId")) {
                    methodLi[i].invoke(obj, id);
                } else if (methodLi[i].getName().endsWith("setSysId")) {
                    methodLi[i].invoke(obj, sysId);
                } else if (methodLi[i].getName().endsWith("setOnline")) {
                    methodLi[i].invoke(obj, isOnline);
                } else if (methodLi[i].getName().endsWith("setCurrent")) {
                    methodLi[i].invoke(obj, isCurrent);
                } else if (methodLi[i].getName().endsWith("setRemote")) {
                    methodLi[i].invoke(obj, isRemote);
                } else if (methodLi[i].getName().endsWith("setVersion")) {
                    methodLi[i].invoke(obj, version);
                } else if (methodLi[i].getName().endsWith("setHost")) {
                    methodLi[i].invoke(obj, host);
                } else if (methodLi[i].getName().endsWith("setName")) {
                    methodLi[i].invoke(obj, name);
                } else if (methodLi[i].getName().endsWith("setType")) {
                    methodLi[i].invoke(obj, type);
                } else if (methodLi[i].getName().endsWith("setModel")) {
                    methodLi[i].invoke(obj, model);
                } else if (methodLi[i].getName().endsWith("setN_devType")) {
                    methodLi[i].invoke(obj, n_devType);
                } else if (methodLi[i].getName().endsWith("setN_company")) {
                    methodLi[i].invoke(obj, n_company);
                } else if (methodLi[i].getName().endsWith("setN_model")) {
                    methodLi[i].invoke(obj, n_model);
                } else if (methodLi[i].getName().endsWith("setN_producteId")) {
                    methodLi[i].invoke(obj, n_producteId);
                } else if (methodLi[i].getName().endsWith("setVersionCode")) {
                    methodLi[i].invoke(obj, versionCode);
                } else if (methodLi[i].getName().endsWith("setCompanyId")) {
                    methodLi[i].invoke(obj, companyId);
                } else if (methodLi[i].getName().endsWith("setProductId")) {
                    methodLi[i].invoke(obj, productId);
                } else if (methodLi[i].getName().endsWith("setDeviceId")) {
                    methodLi[i].invoke(obj, deviceId);
                } else if (methodLi[i].getName().endsWith("setNeedUpdate")) {
                    methodLi[i].invoke(obj, isNeedUpdate);
                }
            }
            // Reached only after every public method has been checked, so the object carries all
            // copied values.
            return obj;
        } catch (final InstantiationException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
        }
        // Any caught exception abandons the partly filled object, so callers get null rather than
        // a half-copied instance.
        return null;
    }
}
