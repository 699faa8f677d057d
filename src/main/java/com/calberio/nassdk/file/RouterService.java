/*
 * Declares the operations a router client offers: broadcast discovery of NAS devices, followed by
 * router administration calls that each return a JSONObject. router_login takes a username and
 * password. Every other method except discoverDevices and router_file_action takes a token string
 * as its first argument. Switches such as enable, anonymous and writable are passed as int flags
 * rather than booleans.
 */
package com.calberio.nassdk.file;

import com.calberio.nassdk.NasDevice;

import java.util.List;

import org.json.JSONObject;

public interface RouterService {

    /**
     * The IPv4 limited broadcast address, which reaches every host on the local network segment
     * without knowing any single address.
     */
    public final static String DISCOVER_HOST = "255.255.255.255";
    /**
     * Port paired with DISCOVER_HOST for discovery messages.
     */
    public final static int DISCOVER_PORT = 9601;

    public List<NasDevice> discoverDevices(String msg, String targetHost);

    public JSONObject router_login(String username, String passwd);

    public JSONObject router_apclient_scanning(String token);

    public JSONObject router_add_task(String token, String url, int cid);

    public JSONObject router_bind_user(String token);

    public JSONObject router_unbind_user(String token, String userName, String userPassword);

    public JSONObject router_get_tasks(String token, String type, int start, int limit, int subscribe);

    public JSONObject router_task_action(String token, String taskId, int action);

    public JSONObject router_factory_restore(String token);

    public JSONObject router_restart(String token);

    public JSONObject router_lan_info(String token);
    public JSONObject router_lan_setting(String token,String ip,String mask,String dns,String domain);

    public JSONObject router_wan_info(String token);
    public JSONObject router_wan_setting(String token,int type,String ip,String mask,String dns,String dns2,String gw,String extra);

    public JSONObject router_wifi_info(String token);

    public JSONObject router_wifi_setting(String token, String ssid, int encryption, String password, int channel);
    public JSONObject router_wifi_sw(String token, int enable);

    public JSONObject router_storage_sw(String token, int enable);
    public JSONObject router_storage_au(String token, int enable);

    public JSONObject router_disk_copy(String token, String srcpath, String dstpath, int type);
    public JSONObject router_disk_copy_info(String token);

    public JSONObject router_get_bt_path(String token);
    public JSONObject router_set_bt_path(String token, String path);
    public JSONObject router_equip_storage(String token, String mac, int enable);
    public JSONObject router_equip_internet(String token, String mac, int enable);
    public JSONObject router_dmz_info(String token);
    public JSONObject router_dmz_disable(String token);
    public JSONObject router_dmz_enable(String token, String ipstr);
    public JSONObject router_dmz_port_forward_info(String token);
    public JSONObject router_dmz_port_forward_add(String token, String ps, String ext_ipstr, int ext_port, String ipstr, int int_port);
    public JSONObject router_dmz_port_forward_del(String token, int id);


    public JSONObject router_file_list(String token, String dir);

    /**
     * Unlike the neighbouring file call, this one takes no token, only the action type, paths and
     * mode values.
     */
    public JSONObject router_file_action(int type, String src, String dst, int mode, String ext, int apc);

    public JSONObject router_assoc_dev_info(String token, String mac);

    public JSONObject router_admin_password(String token, String old_password, String new_password, String new_password2);

    public JSONObject router_ftp_info(String token);

    public JSONObject router_ftp_setting(String token, int enable, int port, int anonymous, int writable);

    public JSONObject router_apclient_setting(String token, String ifstr, String ssid, String bssid, String password, String channel, int encryption);

    public JSONObject router_summary_info(String token);

    public JSONObject router_version(String token, int type);

    public JSONObject router_disk_info(String token, String disk_name);

    public JSONObject router_disk_format(String token, String disk_name);

    public JSONObject router_disk_detail(String token);

    /**
     * Takes an existing token string and, like the other router calls, returns a JSONObject.
     */
    public JSONObject router_gen_token(String token);

}
