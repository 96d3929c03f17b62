package com.ralrodex.smarttv

import android.net.Uri
import java.io.File
import java.io.OutputStream

// blob 다운로드를 진행하는 동안 한 파일의 쓰기 상태(바이트 진행도 포함)를 보관
internal data class BlobDownloadSession(
    val uri: Uri?,
    val file: File?,
    val out: OutputStream,
    val fileName: String,
    var bytesWritten: Long = 0L // 지금까지 기록된 누적 바이트
)
