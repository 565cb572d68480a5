/*
 * Keeps the agent settings in private SharedPreferences and the token only as AES-GCM ciphertext
 * under an Android Keystore key. save validates its inputs, either encrypts a new token or checks
 * that the stored ciphertext still decrypts, writes every field in one commit with a fresh
 * revision, then returns what load reads back. load validates again and decrypts on each call.
 * Both are synchronized on the class, and an agent id is generated once and then reused.
 */
package com.ixlebex.probe;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Credential storage backed by an Android Keystore AES-GCM key. */
public final class AgentConfig {
    /**
     * Only displayServerUrl falls back to this; load rejects an empty stored URL rather than using
     * it.
     */
    public static final String DEFAULT_SERVER_URL = "https://agent-server.example";
    private static final String PREFS = "remote_agent_public_v1";
    private static final String KEY_ALIAS = "remote_label_agent_token_v1";

    public static final class Snapshot {
        /**
         * The token stays private behind the package-private token(), and toString never prints
         * any field.
         */
        public final String baseUrl; private final String secretToken; public final String printerId;
        public final String agentId; public final String revision;
        Snapshot(String baseUrl,String secretToken,String printerId,String agentId,String revision){this.baseUrl=baseUrl;this.secretToken=secretToken;this.printerId=printerId;this.agentId=agentId;this.revision=revision;}
        String token(){return secretToken;}
        @Override public String toString(){return "AgentConfig[credentials redacted]";}
    }

    private AgentConfig(){}
    private static SharedPreferences prefs(Context c){return c.getApplicationContext().getSharedPreferences(PREFS,Context.MODE_PRIVATE);}

    public static String serverUrl(Context c){return prefs(c).getString("server_url","");}
    public static String displayServerUrl(Context c){String u=serverUrl(c); return u==null||u.isEmpty()?DEFAULT_SERVER_URL:u;}
    /**
     * Reads "initial" until the first save; each successful save writes a new random UUID.
     */
    public static String configurationRevision(Context c){return prefs(c).getString("revision","initial");}

    public static String printerId(Context c){return prefs(c).getString("printer_id","M2_H-01");}

    /**
     * Checks only that ciphertext is stored, not that it still decrypts.
     */
    public static boolean hasToken(Context c){return !prefs(c).getString("token_cipher","").isEmpty();}
    public static boolean configured(Context c){return !serverUrl(c).isEmpty() && hasToken(c);}

    /**
     * Fails with IllegalArgumentException for a missing or invalid URL, with AGENT_TOKEN_REQUIRED
     * when no ciphertext exists, and with SAVED_TOKEN_UNAVAILABLE when decryption fails.
     */
    public static synchronized Snapshot load(Context c){
        SharedPreferences p=prefs(c); String url=AgentClient.normalizeBaseUrl(p.getString("server_url",""),false);
        String printer=AgentDeliveryEngine.identifier(p.getString("printer_id","M2_H-01"));
        String cipher=p.getString("token_cipher",""); if(cipher.isEmpty()) throw new IllegalStateException("AGENT_TOKEN_REQUIRED");
        // A new id is "agent_" plus 32 hex digits and is committed at once, so later loads return
        // the same id.
        String persistedAgent=p.getString("agent_id",""); String agent=persistedAgent.isEmpty()?"agent_"+UUID.randomUUID().toString().replace("-",""):persistedAgent;
        if(persistedAgent.isEmpty()&&!p.edit().putString("agent_id",agent).commit()) throw new IllegalStateException("CONFIG_WRITE_FAILED");
        return new Snapshot(url,decrypt(cipher),printer,agent,p.getString("revision","initial"));
    }

    public static synchronized Snapshot save(Context c,String server,String rawToken,String printer){
        // Unlike load, the server URL and printer id are trimmed before validation.
        String url=AgentClient.normalizeBaseUrl(server==null?null:server.trim(),false);
        String printerId=AgentDeliveryEngine.identifier(printer==null?null:printer.trim());
        SharedPreferences p=prefs(c); String candidate=rawToken;
        String cipher=p.getString("token_cipher","");
        // A non-empty token must not be blank or contain CR or LF, and is then encrypted; null or
        // empty keeps the stored ciphertext.
        if(candidate!=null&&!candidate.isEmpty()){if(candidate.trim().isEmpty()||candidate.indexOf('\n')>=0||candidate.indexOf('\r')>=0)throw new IllegalArgumentException("INVALID_AGENT_TOKEN");cipher=encrypt(candidate);}
        if(cipher.isEmpty()) throw new IllegalArgumentException("AGENT_TOKEN_REQUIRED");
        // When reusing stored ciphertext, decrypting it first makes save fail before anything is
        // written if the key can no longer read it.
        if(candidate==null||candidate.isEmpty()) decrypt(cipher);
        String existingAgent=p.getString("agent_id",""); String agent=existingAgent.isEmpty()?"agent_"+UUID.randomUUID().toString().replace("-",""):existingAgent;
        // All five values go into one commit, so a failed write leaves the previous settings in
        // place.
        if(!p.edit().putString("server_url",url).putString("printer_id",printerId).putString("agent_id",agent).putString("token_cipher",cipher).putString("revision",UUID.randomUUID().toString()).commit()) throw new IllegalStateException("CONFIG_WRITE_FAILED");
        return load(c);
    }

    /**
     * Returns the existing alias entry or creates a GCM key with no padding; randomized encryption
     * is required, so each encryption uses a new IV.
     */
    private static SecretKey key()throws Exception{
        KeyStore store=KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if(store.containsAlias(KEY_ALIAS)) return ((KeyStore.SecretKeyEntry)store.getEntry(KEY_ALIAS,null)).getSecretKey();
        KeyGenerator generator=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }
    /**
     * Stored form is "v1:" + Base64 IV + ":" + Base64 ciphertext with tag; any failure becomes
     * KEYSTORE_UNAVAILABLE.
     */
    private static String encrypt(String value){try{Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.ENCRYPT_MODE,key());
        return "v1:"+Base64.encodeToString(cipher.getIV(),Base64.NO_WRAP)+":"+Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),Base64.NO_WRAP);
    }catch(Exception e){throw new IllegalStateException("KEYSTORE_UNAVAILABLE");}}
    /**
     * The -1 limit keeps empty fields, so exactly three parts are required. A 128-bit tag is
     * checked, and any mismatch or malformed input becomes SAVED_TOKEN_UNAVAILABLE.
     */
    private static String decrypt(String value){try{String[] parts=value.split(":",-1);if(parts.length!=3||!parts[0].equals("v1"))throw new IllegalArgumentException();Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,key(),new GCMParameterSpec(128,Base64.decode(parts[1],Base64.DEFAULT)));
        return new String(cipher.doFinal(Base64.decode(parts[2],Base64.DEFAULT)),StandardCharsets.UTF_8);
    }catch(Exception e){throw new IllegalStateException("SAVED_TOKEN_UNAVAILABLE");}}
}
