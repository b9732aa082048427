/*
 * Wraps one JSONObject and reads it in two ways, with kind chosen by the caller. invoke(value, info) decrypts: it reads the
 * base64url fields privateKeyset and public, builds handle from the keyset bytes, and passes value
 * and info on only when the single key matches both KeysetSerializer.parameters and the stored public
 * value. invoke(target) copies a set of credential fields from the wrapped object into another
 * JSONObject, and kind picks which set. Neither method changes this.json.
 */
package app.pilot;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.crypto.tink.Configuration;
import com.google.crypto.tink.HybridDecrypt;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.Key;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.TinkProtoKeysetFormat;
import com.google.crypto.tink.hybrid.HpkeParameters;
import com.google.crypto.tink.hybrid.HpkePrivateKey;
import com.google.crypto.tink.hybrid.HpkePublicKey;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class TransportRecipientDecrypter implements Function1, Function2 {
   public final int kind;
   public final JSONObject json;

   public TransportRecipientDecrypter(JSONObject json, int kind) {
      this.kind = kind;
      this.json = json;
   }

   public Object invoke(Object value, Object info) {
      try {
      byte[] valueBytes = (byte[])value;
      byte[] infoBytes = (byte[])info;
      // Both arguments arrive as Object and are cast to byte[] first: a wrong type fails with
      // ClassCastException, and a null fails the Kotlin null check.
      Intrinsics.checkNotNullParameter(valueBytes, "value");
      Intrinsics.checkNotNullParameter(infoBytes, "info");
      JSONObject json = this.json;
      Intrinsics.checkNotNull(json);
      String privateKeyset = json.getString("privateKeyset");
      Intrinsics.checkNotNullExpressionValue(privateKeyset, "getString(...)");
      byte[] keysetBytes = TransportCodec.decodeBase64Url(privateKeyset);

      Configuration keysetConfiguration;
      KeysetHandle handle;
      // The finally block zeroes keysetBytes whether reading succeeds or throws, so the decoded
      // bytes never outlive this block.
      try {
         keysetConfiguration = KeysetSerializer.configuration;
         // A keyset that fails to parse surfaces as a GeneralSecurityException.
         handle = TinkProtoKeysetFormat.parseKeyset(keysetBytes, InsecureSecretKeyAccess.get(), keysetConfiguration);
      } finally {
         // the decoded private keyset is wiped once parsed
         Arrays.fill(keysetBytes, 0, keysetBytes.length, (byte)0);
      }

      // The handle must hold exactly one entry (handle.size()); zero or several entries are rejected
      // before any key is examined.
      if (handle.size() != 1) {
         throw new IllegalArgumentException("transport_recipient");
      }

      Key primaryKey = handle.getPrimary().getKey();
      HpkePrivateKey privateKey;
      // A primary of any other type leaves privateKey null and ends in IllegalStateException,
      // rather than the IllegalArgumentException used for mismatches.
      if (primaryKey instanceof HpkePrivateKey) {
         privateKey = (HpkePrivateKey)primaryKey;
      } else {
         privateKey = null;
      }

      if (privateKey == null) {
         throw new IllegalStateException("transport_recipient");
      }

      HpkePublicKey publicKey = privateKey.getPublicKey();
      HpkeParameters expectedParameters = KeysetSerializer.parameters;
      // only decrypt when the keyset matches the expected parameters and the stored public key
      if (Intrinsics.areEqual(publicKey.getParameters(), expectedParameters)) {
         byte[] publicKeyBytes = publicKey.getPublicKeyBytes().toByteArray();
         String publicValue = json.getString("public");
         Intrinsics.checkNotNullExpressionValue(publicValue, "getString(...)");
         // The comparison is by array content, so the public field must decode to exactly the same
         // bytes; any difference falls through to the throw below.
         if (Arrays.equals(publicKeyBytes, TransportCodec.decodeBase64Url(publicValue))) {
            byte[] decrypted = handle.getPrimitive(keysetConfiguration, HybridDecrypt.class).decrypt(valueBytes, infoBytes);
            Intrinsics.checkNotNullExpressionValue(decrypted, "decrypt(...)");
            return decrypted;
         }
      }

      throw new IllegalArgumentException("transport_recipient");
      } catch (GeneralSecurityException | JSONException thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public Object invoke(Object target) {
      try {
         int kind = this.kind;
         JSONObject object = (JSONObject)target;
         JSONObject json;
         // Kinds 0, 2 and 3 copy sensorId and controlToken, while kind 1 and any other value copy
         // ingestToken, streamId and the int bindingEpoch. A missing field makes getString or
         // getInt throw JSONException, which is rethrown unchanged. On success, the target is
         // modified in place and Unit is returned.
         switch(kind) {
         case 0:
            Intrinsics.checkNotNullParameter(object, "it");
            json = this.json;
            object.put("sensorId", json.getString("sensorId")).put("controlToken", json.getString("controlToken"));
            break;
         case 1:
            Intrinsics.checkNotNullParameter(object, "it");
            json = this.json;
            object.put("ingestToken", json.getString("ingestToken")).put("streamId", json.getString("streamId")).put("bindingEpoch", json.getInt("bindingEpoch"));
            break;
         case 2:
            Intrinsics.checkNotNullParameter(object, "it");
            json = this.json;
            object.put("sensorId", json.getString("sensorId")).put("controlToken", json.getString("controlToken"));
            break;
         case 3:
            Intrinsics.checkNotNullParameter(object, "it");
            json = this.json;
            object.put("sensorId", json.getString("sensorId")).put("controlToken", json.getString("controlToken"));
            break;
         default:
            Intrinsics.checkNotNullParameter(object, "it");
            json = this.json;
            object.put("ingestToken", json.getString("ingestToken")).put("streamId", json.getString("streamId")).put("bindingEpoch", json.getInt("bindingEpoch"));
         }

         return Unit.INSTANCE;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable, checked ones included, without wrapping it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
