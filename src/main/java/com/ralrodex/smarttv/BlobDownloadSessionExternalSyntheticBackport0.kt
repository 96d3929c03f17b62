/*
 * Declares an empty internal class with no members or behaviour.
 */
package com.ralrodex.smarttv

internal class BlobDownloadSessionExternalSyntheticBackport0
