/*
 * STAND-IN for Media3's HLS module (androidx.media3:media3-exoplayer-hls), which the package
 * registry here does not serve. DefaultMediaSourceFactory finds HlsMediaSource.Factory by
 * reflection for .m3u8 URLs. This small replacement loads the playlist off the playback thread
 * (following the first variant of a master playlist) and plays the media playlist's segments in
 * order as progressive media. No adaptive switching, encryption or live refresh.
 */
package androidx.media3.exoplayer.hls

import android.net.Uri
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class HlsMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
) : CompositeMediaSource<Void?>() {

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        /**
         * Both setters ignore their argument and return the factory, unlike Media3's
         * HlsMediaSource.Factory, which applies the DRM provider and load-error policy to the
         * sources it creates.
         */
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = this
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = this
        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem, dataSourceFactory)
    }

    @Volatile private var loadError: IOException? = null
    private var child: MediaSource? = null
    private var loader: Thread? = null

    override fun getMediaItem() = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        val handler = Handler(Util.getCurrentOrMainLooper())
        val uri = mediaItem.localConfiguration!!.uri
        loader = Thread {
            try {
                val segments = loadSegments(uri)
                if (segments.isEmpty()) throw IOException("The playlist lists no segments: $uri")
                handler.post { startSegments(segments) }
            } catch (e: IOException) {
                loadError = e
            }
        }.apply { start() }
    }

    private fun fetch(uri: Uri): String {
        val ds = dataSourceFactory.createDataSource()
        try {
            ds.open(DataSpec(uri))
            return String(DataSourceUtil.readToEnd(ds), Charsets.UTF_8)
        } finally {
            ds.close()
        }
    }

    /** The media playlist's segments with their durations (ms), after one master-playlist hop. */
    private fun loadSegments(uri: Uri): List<Pair<Uri, Long>> {
        val lines = fetch(uri).lines().map { it.trim() }.filter { it.isNotEmpty() }
        val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        if (variant >= 0) {
            val next = lines.drop(variant + 1).firstOrNull { !it.startsWith("#") }
                ?: throw IOException("The master playlist names no variant: $uri")
            return loadSegments(Uri.parse(java.net.URI(uri.toString()).resolve(next).toString()))
        }
        val out = mutableListOf<Pair<Uri, Long>>()
        var duration = C.TIME_UNSET
        for (line in lines) {
            if (line.startsWith("#EXTINF:")) {
                duration = line.removePrefix("#EXTINF:").substringBefore(',').toDoubleOrNull()
                    ?.let { (it * 1000).toLong() } ?: C.TIME_UNSET
            } else if (!line.startsWith("#")) {
                out.add(Uri.parse(java.net.URI(uri.toString()).resolve(line).toString()) to duration)
                duration = C.TIME_UNSET
            }
        }
        return out
    }

    private fun startSegments(segments: List<Pair<Uri, Long>>) {
        if (loader == null) return   // released meanwhile
        val progressive = ProgressiveMediaSource.Factory(dataSourceFactory)
        val builder = ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem)
        for ((segment, durationMs) in segments) {
            builder.add(progressive.createMediaSource(MediaItem.fromUri(segment)), durationMs)
        }
        child = builder.build().also { prepareChildSource(null, it) }
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Void?, mediaSource: MediaSource, newTimeline: Timeline) =
        refreshSourceInfo(newTimeline)

    override fun maybeThrowSourceInfoRefreshError() {
        loadError?.let { throw it }
        super.maybeThrowSourceInfoRefreshError()
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        child!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) = child!!.releasePeriod(mediaPeriod)

    override fun releaseSourceInternal() {
        loader = null
        child = null
        loadError = null
        super.releaseSourceInternal()
    }
}
