/*
 * Reports as LiveData whether the device has a network. On the first active observer it reads the
 * current state and listens for default-network changes, and it stops listening when the last
 * observer leaves.
 */
package player.support

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.LiveData
import java.lang.ref.WeakReference

/**
 * Whether the device has a network, while observed.
 */
class ConnectivityLiveData(private val context: WeakReference<Context>) : LiveData<Boolean>() {
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // postValue is used because it may be called from any thread, while assigning value must
        // happen on the main thread.
        override fun onAvailable(network: Network) = postValue(true)

        override fun onLost(network: Network) = postValue(false)
    }

    override fun onActive() {
        val manager = context.get()?.getSystemService(ConnectivityManager::class.java) ?: return
        // Setting the value here gives new observers an answer at once, before any callback
        // arrives.
        value = manager.activeNetwork != null
        manager.registerDefaultNetworkCallback(callback)
    }

    override fun onInactive() {
        context.get()?.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
    }
}
