/*
 * Stores the print agent's settings in one private preferences file and, on a boot-completed or
 * user-unlocked broadcast, restarts ProbeService when those settings pass restoreDecision. Every
 * setter except clearRecoveryNotice writes with commit and throws IllegalStateException when the
 * write fails, so a caller learns at once that a setting was not saved. loadConfig reads all
 * values into an immutable Config snapshot. If starting the service throws, a notice string is
 * saved; recoveryNotice returns it until clearRecoveryNotice removes it.
 */
package com.ixlebex.probe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;

public class BootReceiver extends BroadcastReceiver {
    private static final String PREFS="remote_label_agent_v2";
    private static final String DEVICE="selected_device";
    private static final String PORT="gateway_port";
    private static final String ENABLED="agent_enabled";
    private static final String BOOT="boot_opt_in";
    private static final String PAUSED="connection_paused";
    private static final String NOTICE="recovery_notice";
    /**
     * The application context is used so that receiver, service and activity callers all reach the
     * same preferences file.
     */
    private static SharedPreferences p(Context c){return c.getApplicationContext().getSharedPreferences(PREFS,Context.MODE_PRIVATE);}
    public static final class Config{public final String deviceAddress;public final int port;public final boolean enabled,bootOptIn,paused;Config(String d,int port,boolean e,boolean b,boolean paused){deviceAddress=d;this.port=port;enabled=e;bootOptIn=b;this.paused=paused;}}
    /**
     * Missing keys fall back to an empty address, port 8080 and all flags false, so a fresh
     * install reads as disabled.
     */
    public static Config loadConfig(Context c){SharedPreferences s=p(c);return new Config(s.getString(DEVICE,""),s.getInt(PORT,8080),s.getBoolean(ENABLED,false),s.getBoolean(BOOT,false),s.getBoolean(PAUSED,false));}
    /**
     * Both checks run before any write, so a blank address or a port outside 1..65535 leaves the
     * stored values unchanged. Address and port are saved in one commit.
     */
    public static void configure(Context c,String d,int port){if(d==null||d.trim().isEmpty())throw new IllegalArgumentException("请先选择已配对的M2_H打印机");if(port<1||port>65535)throw new IllegalArgumentException("端口必须为1至65535");if(!p(c).edit().putString(DEVICE,d).putInt(PORT,port).commit())throw new IllegalStateException("无法保存代理设置，请检查本机存储");}
    public static void setAgentEnabled(Context c,boolean e){if(!p(c).edit().putBoolean(ENABLED,e).commit())throw new IllegalStateException("无法保存代理启用状态");}
    public static void setAutoStart(Context c,boolean e){if(!p(c).edit().putBoolean(BOOT,e).commit())throw new IllegalStateException("无法保存开机恢复选项");}
    public static boolean isAutoStart(Context c){return loadConfig(c).bootOptIn;}
    /**
     * Turns boot restore on only if the user has never set it and the agent is enabled with a
     * device and a valid port. It returns true only when it wrote the value. Example: enabled,
     * device set, port 8080, no key gives true; a second call sees the key and returns false.
     */
    public static synchronized boolean ensureAutomaticDefaults(Context c){
        SharedPreferences s=p(c);
        if(s.contains(BOOT))return false;
        Config cfg=loadConfig(c);
        if(!cfg.enabled||cfg.deviceAddress.isEmpty()||cfg.port<1||cfg.port>65535)return false;
        if(!s.edit().putBoolean(BOOT,true).commit())throw new IllegalStateException("无法保存自动恢复设置，请检查本机存储");
        return true;
    }
    public static void setConnectionPaused(Context c,boolean paused){if(!p(c).edit().putBoolean(PAUSED,paused).commit())throw new IllegalStateException("无法保存连接暂停状态");}
    public static String restoreDecision(boolean enabled,boolean auto,boolean boot,boolean unlocked,boolean printer,int port,boolean db){
        // The checks run in a fixed order, so an earlier failure hides later ones. Example:
        // enabled=true, auto=false, boot=true gives BOOT_NOT_ENABLED even when the printer is
        // configured. When boot=false, the opt-in is ignored.
        if(!enabled)return "DISABLED";if(boot&&!auto)return "BOOT_NOT_ENABLED";if(!unlocked)return "WAIT_UNLOCK";if(!printer||port<1||port>65535)return "NEED_CONFIGURATION";if(!db)return "NEED_DATABASE";return "READY";
    }
    /**
     * A missing UserManager counts as locked.
     */
    public static boolean userUnlocked(Context c){UserManager m=(UserManager)c.getSystemService(Context.USER_SERVICE);return m!=null&&m.isUserUnlocked();}
    public static String recoveryNotice(Context c){return p(c).getString(NOTICE,"");}
    public static void clearRecoveryNotice(Context c){p(c).edit().remove(NOTICE).apply();}
    /**
     * Other actions, or any action while the user is locked, return early. Boot, unlock and
     * database are passed as true, so only the enabled flag, the opt-in, the address and the port
     * decide. API 26 and later need startForegroundService here.
     */
    @Override public void onReceive(Context c,Intent i){String a=i==null?null:i.getAction();if(!Intent.ACTION_BOOT_COMPLETED.equals(a)&&!Intent.ACTION_USER_UNLOCKED.equals(a)||!userUnlocked(c))return;Config cfg=loadConfig(c);if(!"READY".equals(restoreDecision(cfg.enabled,cfg.bootOptIn,true,true,!cfg.deviceAddress.isEmpty(),cfg.port,true)))return;try{Intent s=new Intent(c,ProbeService.class).setAction("com.ixlebex.probe.RESTORE").putExtra("boot_restore",true);if(Build.VERSION.SDK_INT>=26)c.startForegroundService(s);else c.startService(s);}catch(Exception e){p(c).edit().putString(NOTICE,"系统未允许后台恢复。请先解锁并打开远程标签打印，点击启动代理；未自动连接或重打任务。").apply();}}
}
