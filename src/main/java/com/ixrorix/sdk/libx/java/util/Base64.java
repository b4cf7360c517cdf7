package com.ixrorix.sdk.libx.java.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 编解码，基于 java.util.Base64
 */
public class Base64 {

    public static class Encoder {
        private final java.util.Base64.Encoder encoder;

        private Encoder(java.util.Base64.Encoder encoder) {
            this.encoder = encoder;
        }

        public byte[] encode(byte[] src) {
            return encoder.encode(src);
        }

        public OutputStream wrap(OutputStream os) {
            return encoder.wrap(os);
        }
    }

    public static class Decoder {
        private final java.util.Base64.Decoder decoder;

        private Decoder(java.util.Base64.Decoder decoder) {
            this.decoder = decoder;
        }

        public byte[] decode(byte[] src) {
            return decoder.decode(src);
        }

        public InputStream wrap(InputStream is) {
            return decoder.wrap(is);
        }
    }

    public static Decoder getDecoder() {
        return new Decoder(java.util.Base64.getDecoder());
    }

    public static Decoder getMimeDecoder() {
        return new Decoder(java.util.Base64.getMimeDecoder());
    }

    public static Encoder getMimeEncoder(int lineLength, byte[] lineSeparator) {
        return new Encoder(java.util.Base64.getMimeEncoder(lineLength, lineSeparator));
    }
}
