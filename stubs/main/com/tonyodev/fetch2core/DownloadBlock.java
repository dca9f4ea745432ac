package com.tonyodev.fetch2core;

/** Stand-in for fetch2's download block type (stubs/, see README); the engine reports no blocks. */
public interface DownloadBlock {
}
