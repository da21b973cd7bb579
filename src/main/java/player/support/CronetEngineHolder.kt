package player.support

import android.content.Context
import org.chromium.net.CronetEngine

/**
 * Holds the process's one Cronet engine, built on first use from the Cronet provider the device
 * has; with none, getEngine throws and callers use the platform's connection instead.
 */
class CronetEngineHolder private constructor(private val context: Context) {
    private var engine: CronetEngine? = null

    /**
     * Builds at most once. If the build throws, engine stays null and the next call tries again.
     */
    @Synchronized
    fun getEngine(): CronetEngine = engine ?: CronetEngine.Builder(context).build().also { engine = it }

    companion object {
        @Volatile
        private var instance: CronetEngineHolder? = null

        fun getInstance(context: Context): CronetEngineHolder =
            instance ?: synchronized(this) {
                instance ?: CronetEngineHolder(context.applicationContext).also { instance = it }
            }
    }
}
