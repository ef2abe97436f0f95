package com.mineza.policy.kafka.encryption.configuration.compression;

/**
 * Declared order has no effect on behaviour. Selection is by name, and NONE turns compression off.
 */
public enum CompressionAlgorithm {

  /** No compression. */
  NONE,

  /** GZIP compression. */
  GZIP,

  /** LZ4 block compression. */
  LZ4_BLOCK,

  /** LZ4 frame compression. */
  LZ4_FRAMED,

  /** BZIP2 compression. */
  BZIP2,

  /** Snappy framed compression. */
  SNAPPY_FRAMED
}
