/*
 * Gson adapter that stores byte arrays as encrypted strings in JSON. Serializing turns the bytes
 * into Base64 text, encrypts it with the session's new key and an IV made from the session's iv
 * string, and emits a JSON string. Deserializing reverses this, choosing the new or the old key
 * from the session's useNewKey flag, so data written under the old key can still be read and then
 * written again under the new one. Without a session, both directions return null.
 */
package net.dradalix.isc.sotp.manager;

import org.apache.commons.codec.binary.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.crypto.spec.IvParameterSpec;

public class EncryptedBytesAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {

    @Override
    public JsonElement serialize(byte[] object, Type theType, JsonSerializationContext context) {

        return encryptToJson(object, theType, context);

    }

    @Override
    public byte[] deserialize(JsonElement json, Type theType, JsonDeserializationContext context) {
        if (SessionManager.getInstance().getSession() != null) {
            if (SessionManager.getInstance().getSession().isUseNewKey()) {
                // useNewKey is set to false during the one-time key migration in
                // BiometricAuthManager.
                key = SessionManager.getInstance().getSession().getNewKey();
            } else {
                key = SessionManager.getInstance().getSession().getOldKey();
            }
            iv = new IvParameterSpec(SessionManager.getInstance().getSession().getIv().getBytes());

            String text = json.getAsString();
            // If decryption fails this may be null, and it is passed to Base64.decodeBase64 as is.
            String clearText = AesCipherUtil.decryptAes(key, text, iv);
            return Base64.decodeBase64(clearText);
        } else
            return null;
    }

    /**
     * Set anew at the start of each call that has a session; nothing carries over between calls.
     */
    private String key;
    private IvParameterSpec iv;

    public JsonElement encryptToJson(byte[] object, Type theType, JsonSerializationContext context) {
        if (SessionManager.getInstance().getSession() != null) {
            key = SessionManager.getInstance().getSession().getNewKey();
            iv = new IvParameterSpec(SessionManager.getInstance().getSession().getIv().getBytes());
            String clearText = Base64.encodeBase64String(object);
            String encryptedText = AesCipherUtil.encryptAes(key, clearText, iv);

            // A null from encryptAes becomes a null JsonElement rather than an exception.
            if (encryptedText != null)
                return new JsonPrimitive(encryptedText);
            else
                return null;
        } else
            return null;
    }

}
