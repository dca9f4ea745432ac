/*
 * Native React module exposed to JavaScript as "Filey" that moves file contents across the bridge
 * as base64 and copies or concatenates files on disk. readFile and writeFile convert between a
 * whole file and a base64 string, copyFile copies or moves one file, and appendFileArray
 * concatenates a list of files into one destination, AES-decrypting any entry that carries a key.
 * The static hex, byte-reversal and int-to-bytes helpers build the key and IV for that decryption.
 * Progress of the concatenation reaches JavaScript as events through the context saved by the
 * constructor.
 */
package com.talnevia;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class FileyModule extends ReactContextBaseJavaModule {

    FileyModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Stored statically so sendEvent can reach the JavaScript event emitter; each newly
        // constructed module overwrites it.
        FileyModule.reactContext=reactContext;
    }

    private static ReactApplicationContext reactContext;

    @Override
    public String getName() {
        return "Filey";
    }

    @ReactMethod
    public void readFile(String fromFile,Promise promise){
        try {
            FileInputStream f = new FileInputStream(fromFile);
            FileChannel fc = f.getChannel();
            // Sizes the buffer to the file length, then encodes only buf.position() bytes, which
            // is what the single read actually filled.
            ByteBuffer buf = ByteBuffer.allocate((int) fc.size());
            fc.read(buf);
            String encodedString = Base64.encodeToString(buf.array(), 0, buf.position(), Base64.NO_WRAP);
            fc.close();
            f.close();
            promise.resolve(encodedString);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void writeFile(String toFile,String base64String,Promise promise){
        try {
            // Malformed base64 throws IllegalArgumentException, which rejects the promise.
            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            // Opened without append, so an existing file is truncated and replaced by the decoded
            // bytes.
            FileOutputStream f = new FileOutputStream(toFile);
            FileChannel fc = f.getChannel();
            fc.write(ByteBuffer.wrap(decodedBytes));
            fc.close();
            f.close();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void copyFile(String fromFile, String toFile, Boolean append, Promise promise){
        try {
            FileInputStream inp = new FileInputStream(fromFile);
            FileChannel inChannel = inp.getChannel();
            FileOutputStream fout = new FileOutputStream(toFile, append);
            FileChannel outChannel = fout.getChannel();
            outChannel.transferFrom(inChannel, 0L, inChannel.size());
            inChannel.close();
            outChannel.close();
            // With append false the destination is overwritten and the source is then deleted,
            // making the call a move; with append true the source is kept and its bytes are added
            // after the destination's existing content.
            if (!append) {
                // Delete file
                File f = new File(fromFile);
                f.delete();
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void appendFileArray(String jsonArray, String destination, Promise promise) {
        try {
            JSONParser parser = new JSONParser();
            JSONArray arr = (JSONArray) parser.parse(jsonArray);

            int size = arr.size();
            // One-based number of the file being processed, used only for progress events.
            int count = 1;

            for (int i = 0; i < size; i++) {
                JSONObject file = (JSONObject) arr.get(i);
                String source = (String) file.get("path");
                JSONObject auth = (JSONObject) file.get("auth");
                // Entries without auth, or whose auth has no key, are copied raw; entries with a
                // key are decrypted as they are appended.
                if (auth != null && auth.containsKey("key")) {
                    byte[] key = parseHexStr2Byte((String) auth.get("key"));
                    String ivHex = "NO";
                    // Segment number defaults to 1; "sno" must be a JSON string because it is cast
                    // to String before parsing.
                    int ivIndex = 1;
                    if (auth.containsKey("iv")) {
                        ivHex = (String) auth.get("iv");
                    }
                    if (auth.get("sno") != null) {
                        ivIndex = Integer.parseInt((String) auth.get("sno"));
                    }

                    byte[] iv;
                    // An explicit iv is used as given; when it is absent or the literal "NO", the
                    // IV is derived from the segment number.
                    if (ivHex != null && !ivHex.equals("NO")) {
                        iv = parseHexStr2Byte(ivHex);
                    } else {
                        // Derived IV is 8 zero bytes followed by the reversed 8-byte buffer
                        // holding ivIndex; where native order is little-endian, ivIndex 5 gives
                        // fifteen zero bytes then 05.
                        byte[] offset = reverseBytes(GetBytes(ivIndex));
                        byte[] base = new byte[8];
                        byte[] combined = new byte[base.length + offset.length];

                        for (int ii=0; ii < combined.length; ++ii)
                        {
                            combined[ii] = ii < base.length ? base[ii] : offset[ii - base.length];
                        }
                        iv = combined;
                    }

                    FileInputStream inputStream = new FileInputStream(source);
                    // Opened in append mode for each entry, so each file's output lands after the
                    // previous one.
                    FileOutputStream outputStream = new FileOutputStream(destination, true);

                    IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
                    // The key must decode to a length AES accepts, 16, 24 or 32 bytes (32 hex
                    // characters for 16), otherwise init throws and the whole call fails.
                    SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec);

                    byte[] buffer = new byte[64];
                    int numRead;
                    // Decrypts in 64-byte chunks; update can return fewer bytes than it received,
                    // or none, because CBC with padding holds back the final block until doFinal.
                    while ((numRead = inputStream.read(buffer)) != -1) {
                        byte[] bytes = cipher.update(buffer, 0, numRead);
                        if (bytes != null) {
                            outputStream.write(bytes);
                        }
                    }

                    // Emits the last block with padding removed; a wrong key or IV usually shows
                    // up here as a padding exception.
                    byte[] bytes = cipher.doFinal();
                    if (bytes != null) {
                        outputStream.write(bytes);
                    }

                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                } else {
                    FileInputStream inp = new FileInputStream(source);
                    FileChannel inChannel = inp.getChannel();
                    FileOutputStream fout = new FileOutputStream(destination, true);
                    FileChannel outChannel = fout.getChannel();
                    outChannel.transferFrom(inChannel, 0L, inChannel.size());
                    inChannel.close();
                    outChannel.close();
                }

                // Fires after every tenth file, e.g. "10/25" then "20/25"; the final files are
                // reported only when size is a multiple of 10.
                if (count % 10 == 0) {
                    sendEvent(count + "/"+ size);
                }

                count ++;
            }

            // Success resolves true, but a failure also resolves, with the exception message, so
            // callers must compare the result with true; files appended before the failure stay in
            // destination.
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(e.getMessage());
        }
    }

    /**
     * Reads two hex digits per byte, high nibble first, e.g. "0aff" gives {0x0A, (byte)0xFF}; a
     * trailing odd digit is ignored, an empty string yields null and a non-hex digit throws
     * NumberFormatException.
     */
    public static byte[] parseHexStr2Byte(String hexStr) {
        if (hexStr.length() < 1)
            return null;
        byte[] result = new byte[hexStr.length()/2];
        for (int i = 0;i< hexStr.length()/2; i++) {
            int high = Integer.parseInt(hexStr.substring(i*2, i*2+1), 16);
            int low = Integer.parseInt(hexStr.substring(i*2+1, i*2+2), 16);
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }

    /**
     * Reverses in place and returns the same array; only null produces a new array, 16 zero bytes.
     */
    public static byte[] reverseBytes(byte[] arr){

        if (arr == null) {
            return new byte[16];
        }

        // Swaps mirrored pairs up to the midpoint; arr.length >> 1 halves the length, so the
        // middle byte of an odd-length array stays put.
        for (int i = 0 ; i< arr.length >> 1 ; i++){
            byte temp= arr[i];
            arr[i]= arr[arr.length-i-1];
            arr[arr.length-i-1]=temp;
        }

        return arr;
    }

    public static byte[] GetBytes(int value) {
        // Byte layout depends on the device's native order, and the IV derivation reverses it
        // afterwards.
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder());
        // int written into the first four bytes of an 8-byte buffer; the rest stay zero
        buffer.putInt(value);
        return buffer.array();
    }

    public void sendEvent(String message) {
        // Relies on the statically saved context, so it works only after the module has been
        // constructed.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("FILEY_PROGRESS_COUNT", message);
    }
}
