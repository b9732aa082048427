/*
 * Wraps one JSONObject and reads it in two ways, with kind chosen by the caller. decrypt reads the
 * base64url fields privateKeyset and public, builds handle from the keyset bytes, and passes value
 * and info on only when the single key matches both KeyGenerator.parameters and the stored public
 * value. populateJson copies a set of credential fields from the wrapped object into another
 * JSONObject, and kind picks which set. Neither method changes this.json.
 */
package app.pilot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.functions.BinaryFunction;
import app.functions.Function;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class TransportRecipientDecrypter implements Function, BinaryFunction {
   public final int kind;
   public final JSONObject json;

   public TransportRecipientDecrypter(JSONObject json, int kind) {
      this.kind = kind;
      this.json = json;
   }

   public Object decrypt(Object value, Object info) throws GeneralSecurityException, JSONException {
      byte[] valueBytes = (byte[])value;
      byte[] infoBytes = (byte[])info;
      // Both arguments arrive as Object and are cast to byte[] first: a wrong type fails with
      // ClassCastException, and a null fails the Kotlin null check.
      Intrinsics.checkNotNullParameter(valueBytes, "value");
      Intrinsics.checkNotNullParameter(infoBytes, "info");
      q.b_2 configuration = KeyGenerator.configuration;
      JSONObject json = this.json;
      Intrinsics.checkNotNull(json);
      byte[] emptyBytes = Crypto.emptyBytes;
      String privateKeyset = json.getString("privateKeyset");
      Intrinsics.checkNotNullExpressionValue(privateKeyset, "getString(...)");
      byte[] keysetBytes = Crypto.decodeBase64Url(privateKeyset);

      q.b_2 keysetConfiguration;
      C.c_2 handle;
      // The finally block zeroes keysetBytes whether reading succeeds or throws, so the decoded
      // bytes never outlive this block.
      try {
         keysetConfiguration = KeyGenerator.configuration;
         try {
            ByteArrayInputStream stream = new ByteArrayInputStream(keysetBytes);
            D.Y_2 keyset;
            try {
               // The stream is closed in its own finally, so a failed read still releases it. An
               // IOException from reading or from building handle surfaces as a
               // GeneralSecurityException with a fixed message.
               keyset = D.Y_2.C(stream, ExtensionRegistryLite.getEmptyRegistry());
            } finally {
               stream.close();
            }

            handle = C.c_2.j(keyset, keysetConfiguration);
         } catch (IOException e) {
            throw new GeneralSecurityException("Parse keyset failed");
         }
      } finally {
         // the decoded private keyset is wiped once parsed
         Arrays.fill(keysetBytes, 0, keysetBytes.length, (byte)0);
      }

      // The list in handle.b must hold exactly one entry; zero or several entries are rejected
      // before any key is examined.
      if (((List)handle.b).size() != 1) {
         throw new IllegalArgumentException("transport_recipient");
      }

      p.m_2 primaryKey = handle.p().a();
      w.l_2 privateKey;
      // A primary of any other type leaves privateKey null and ends in IllegalStateException,
      // rather than the IllegalArgumentException used for mismatches.
      if (primaryKey instanceof w.l_2) {
         privateKey = (w.l_2)primaryKey;
      } else {
         privateKey = null;
      }

      if (privateKey == null) {
         throw new IllegalStateException("transport_recipient");
      }

      w.m_2 publicKey = privateKey.c;
      w.k_2 expectedParameters = KeyGenerator.parameters;
      // only decrypt when the keyset matches the expected parameters and the stored public key
      if (Intrinsics.areEqual(publicKey.c, expectedParameters)) {
         byte[] publicKeyBytes = publicKey.d.b();
         String publicValue = json.getString("public");
         Intrinsics.checkNotNullExpressionValue(publicValue, "getString(...)");
         // The comparison is by array content, so the public field must decode to exactly the same
         // bytes; any difference falls through to the throw below.
         if (Arrays.equals(publicKeyBytes, Crypto.decodeBase64Url(publicValue))) {
            byte[] decrypted = ((p.b_2)handle.q(keysetConfiguration, p.b_2.class)).a(valueBytes, infoBytes);
            Intrinsics.checkNotNullExpressionValue(decrypted, "decrypt(...)");
            return decrypted;
         }
      }

      throw new IllegalArgumentException("transport_recipient");
   }

   @Override
   public Object populateJson(Object target) {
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
