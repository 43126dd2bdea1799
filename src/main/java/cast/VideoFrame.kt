package cast

/**
 * 一帧待解码的图片数据（JPEG/PNG）；data 用完或丢弃后置空以释放内存
 */
class VideoFrame(var data: kotlin.ByteArray?, val timestamp: Long)
