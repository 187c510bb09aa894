// Stand-in for the platform's on-disk content compressor of the config store (NOOP keeps files as they are).
package com.daltetra.dip.transactions.fs;

public interface FileContentCompressor {
    byte[] compress(byte[] data);

    byte[] decompress(byte[] stored);

    FileContentCompressor NOOP_COMPRESSOR = new FileContentCompressor() {
        @Override
        public byte[] compress(byte[] data) {
            return data;
        }

        @Override
        public byte[] decompress(byte[] stored) {
            return stored;
        }
    };
}
