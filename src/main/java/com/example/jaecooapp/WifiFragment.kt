/*
 * Shows the device's Wi-Fi state in a fragment: a toggle card, details of the current connection,
 * and a list of scanned networks that can be joined. onViewCreated fetches the system managers and
 * wires the views. Each onResume registers one broadcast receiver whose scan, state and
 * connectivity events feed handleScanResults, updateWifiUiState and loadWifiInfo, and onPause
 * unregisters it. loadWifiInfo writes currentConnectedSsid, which the list builders read to mark
 * the connected entry and sort it first. Tapping a network leads through an optional password
 * dialog to connectToWifi, which tries a suggestion plus a network request, then the legacy
 * configuration API, then the system settings screens.
 */
package com.example.jaecooapp

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.format.Formatter
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class WifiFragment : Fragment() {

    /**
     * Casts the host activity on each access, so it works only while the fragment is attached; the
     * back button is its one user here.
     */
    private val shell get() = requireActivity() as ShellActivity

    /**
     * Obtained from the application context in onViewCreated; the receiver and updateWifiToggleUi
     * check isInitialized before reading it.
     */
    private lateinit var wifiManager: WifiManager
    private lateinit var connectivityManager: ConnectivityManager

    // Views
    private lateinit var btnRefreshWifi: ImageView
    private lateinit var cardWifiToggle: View
    private lateinit var switchWifiToggle: SwitchCompat
    private lateinit var ivWifiSwitchIcon: ImageView
    private lateinit var tvWifiSwitchTitle: TextView
    private lateinit var tvWifiSwitchStatus: TextView

    private lateinit var cardCurrentWifi: View
    private lateinit var tvWifiBadgeState: TextView
    private lateinit var tvWifiSsid: TextView
    private lateinit var tvWifiStatusDetail: TextView
    private lateinit var tvWifiIp: TextView
    private lateinit var tvWifiSignal: TextView
    private lateinit var tvWifiSpeed: TextView

    private lateinit var rvAvailableWifi: RecyclerView
    private lateinit var pbScanningWifi: ProgressBar
    private lateinit var btnScanWifi: TextView
    private lateinit var tvWifiScanStatus: TextView
    private lateinit var layoutEmptyWifi: LinearLayout
    private lateinit var tvEmptyWifiMessage: TextView

    private lateinit var wifiAdapter: WifiNetworkAdapter
    /**
     * Main-thread handler for the scan timeout, the delayed legacy refresh and the network
     * callback's UI work; onDestroyView drops all of its pending posts.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SSID of the active Wi-Fi network as loadWifiInfo last read it, without quotes, or empty when
     * the active network is not Wi-Fi; handleScanResults and updateListCurrentConnected compare
     * list entries against it.
     */
    private var currentConnectedSsid: String = ""
    /**
     * Set around programmatic isChecked writes so the switch listener ignores them instead of
     * calling setWifiEnabledState again.
     */
    private var isUpdatingWifiSwitch = false
    /**
     * Keeps register and unregister paired, since unregistering a receiver that is not registered
     * throws.
     */
    private var isReceiverRegistered = false
    /** The last connect's network request, released by the next connect or with the view. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Permission Launcher
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineLoc = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        val coarseLoc = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
        val nearbyWifi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions[Manifest.permission.NEARBY_WIFI_DEVICES] ?: false
        } else false

        // The map holds only the permissions that were requested, so a missing key reads as false.
        // Scanning goes ahead if any of the three was granted; otherwise the spinner is hidden and
        // the reason stays on screen as well as in a long error toast.
        if (fineLoc || coarseLoc || nearbyWifi) {
            startWifiScan()
        } else {
            pbScanningWifi.visibility = View.GONE
            tvWifiScanStatus.visibility = View.VISIBLE
            tvWifiScanStatus.text = getString(R.string.wifi_permission_required)
            toast(R.string.wifi_permission_required, JaecooToast.Kind.ERROR, JaecooToast.Duration.LONG)
        }
    }

    // BroadcastReceiver for Scan Results & State Changes
    private val wifiScanReceiver = object : BroadcastReceiver() {
        // Runs on the main thread for the four actions added in registerWifiReceiver; a null
        // intent matches no branch and is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    // handleScanResults lists whatever scanResults currently holds, whether or not
                    // this flag reports fresh results.
                    val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
                    handleScanResults(success)
                }
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    // A missing extra reads as WIFI_STATE_UNKNOWN, which updateWifiUiState
                    // resolves through its else branch by re-reading isWifiEnabled.
                    val wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                    updateWifiUiState(wifiState)
                }
                ConnectivityManager.CONNECTIVITY_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    // The card is reloaded first so currentConnectedSsid is current before the
                    // list is re-marked; nothing happens while Wi-Fi is off, because the DISABLED
                    // state has already cleared the list.
                    if (::wifiManager.isInitialized && wifiManager.isWifiEnabled) {
                        loadWifiInfo()
                        updateListCurrentConnected()
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_wifi, container, false)

    /**
     * Order matters: the managers must exist before updateWifiToggleUi and the listeners read
     * them, and the adapter must exist before any scan result is submitted.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        initViews()
        setupRecyclerView()
        setupListeners()
        updateWifiToggleUi()

        // With Wi-Fi on, updateWifiToggleUi has already called startWifiScan through its ENABLED
        // branch; this asks for any missing location or nearby-device permission and scans again
        // once that is settled.
        if (wifiManager.isWifiEnabled) {
            checkPermissionsAndScan()
        }
    }

    /**
     * The receiver lives only between onResume and onPause, so the toggle is re-read here to catch
     * changes made while it was not listening, such as in the settings panel that
     * setWifiEnabledState opens.
     */
    override fun onResume() {
        super.onResume()
        registerWifiReceiver()
        updateWifiToggleUi()
    }

    override fun onPause() {
        super.onPause()
        unregisterWifiReceiver()
    }

    override fun onDestroyView() {
        // Posted refreshes and the connect request would otherwise reach this fragment after its
        // views are gone.
        mainHandler.removeCallbacksAndMessages(null)
        releaseNetworkRequest()
        super.onDestroyView()
    }

    /**
     * Needs the inflated view; every view field is assigned here, and nothing else may touch those
     * lateinit fields earlier. The back button switches the shell to the home tab.
     */
    private fun initViews() {
        requireView().findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            shell.openTab(SidebarNav.Destination.HOME)
        }
        btnRefreshWifi = view!!.findViewById(R.id.btnRefreshWifi)
        // Refresh reloads the connection card and starts a scan without a permission check; with
        // Wi-Fi off it only shows a toast explaining why.
        btnRefreshWifi.setOnClickListener {
            if (!wifiManager.isWifiEnabled) {
                toast(R.string.wifi_switch_disabled_desc)
                return@setOnClickListener
            }
            loadWifiInfo()
            startWifiScan()
            toast(R.string.wifi_refreshing_toast)
        }

        cardWifiToggle = view!!.findViewById(R.id.cardWifiToggle)
        switchWifiToggle = view!!.findViewById(R.id.switchWifiToggle)
        ivWifiSwitchIcon = view!!.findViewById(R.id.ivWifiSwitchIcon)
        tvWifiSwitchTitle = view!!.findViewById(R.id.tvWifiSwitchTitle)
        tvWifiSwitchStatus = view!!.findViewById(R.id.tvWifiSwitchStatus)

        cardCurrentWifi = view!!.findViewById(R.id.cardCurrentWifi)
        tvWifiBadgeState = view!!.findViewById(R.id.tvWifiBadgeState)
        tvWifiSsid = view!!.findViewById(R.id.tvWifiSsid)
        tvWifiStatusDetail = view!!.findViewById(R.id.tvWifiStatusDetail)
        tvWifiIp = view!!.findViewById(R.id.tvWifiIp)
        tvWifiSignal = view!!.findViewById(R.id.tvWifiSignal)
        tvWifiSpeed = view!!.findViewById(R.id.tvWifiSpeed)

        rvAvailableWifi = view!!.findViewById(R.id.rvAvailableWifi)
        pbScanningWifi = view!!.findViewById(R.id.pbScanningWifi)
        btnScanWifi = view!!.findViewById(R.id.btnScanWifi)
        tvWifiScanStatus = view!!.findViewById(R.id.tvWifiScanStatus)
        layoutEmptyWifi = view!!.findViewById(R.id.layoutEmptyWifi)
        tvEmptyWifiMessage = view!!.findViewById(R.id.tvEmptyWifiMessage)
    }

    private fun setupRecyclerView() {
        // Row taps are routed to onWifiItemClicked.
        wifiAdapter = WifiNetworkAdapter { item ->
            onWifiItemClicked(item)
        }
        rvAvailableWifi.layoutManager = LinearLayoutManager(requireContext())
        rvAvailableWifi.adapter = wifiAdapter
    }

    private fun setupListeners() {
        btnScanWifi.setOnClickListener {
            checkPermissionsAndScan()
        }

        // Tapping the card flips the switch, which then runs the same checked-change listener as a
        // direct tap.
        cardWifiToggle.setOnClickListener {
            switchWifiToggle.toggle()
        }

        // Only changes that differ from the real radio state reach setWifiEnabledState; writes
        // made by updateWifiUiState are filtered out by isUpdatingWifiSwitch.
        switchWifiToggle.setOnCheckedChangeListener { _, isChecked ->
            if (isUpdatingWifiSwitch) return@setOnCheckedChangeListener
            val currentlyEnabled = wifiManager.isWifiEnabled
            if (isChecked != currentlyEnabled) {
                setWifiEnabledState(isChecked)
            }
        }
    }

    /**
     * Registers on the fragment's context for Wi-Fi state, scan, network-state and connectivity
     * broadcasts; the flag stops a second registration while one is active.
     */
    private fun registerWifiReceiver() {
        if (!isReceiverRegistered) {
            val intentFilter = IntentFilter().apply {
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            }
            requireContext().registerReceiver(wifiScanReceiver, intentFilter)
            isReceiverRegistered = true
        }
    }

    private fun unregisterWifiReceiver() {
        if (isReceiverRegistered) {
            // Any exception from unregistering is swallowed and the flag is cleared anyway, so the
            // next onResume registers afresh.
            try {
                requireContext().unregisterReceiver(wifiScanReceiver)
            } catch (_: Exception) {}
            isReceiverRegistered = false
        }
    }

    /**
     * Collects only the permissions not yet granted. If none are missing the scan starts at once;
     * otherwise the launcher's callback decides. Example: on API 33 with only fine location
     * granted, coarse location and nearby-devices are requested.
     */
    private fun checkPermissionsAndScan() {
        val requiredPermissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.NEARBY_WIFI_DEVICES)
            }
        }

        if (requiredPermissions.isNotEmpty()) {
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        } else {
            startWifiScan()
        }
    }

    /**
     * With Wi-Fi off it shows the disabled hint and the empty state, then returns without
     * scanning.
     */
    private fun startWifiScan() {
        if (!wifiManager.isWifiEnabled) {
            tvWifiScanStatus.visibility = View.VISIBLE
            tvWifiScanStatus.text = getString(R.string.wifi_scan_disabled_hint)
            pbScanningWifi.visibility = View.GONE
            layoutEmptyWifi.visibility = View.VISIBLE
            tvEmptyWifiMessage.text = getString(R.string.wifi_empty_disabled)
            return
        }

        pbScanningWifi.visibility = View.VISIBLE
        tvWifiScanStatus.visibility = View.VISIBLE
        tvWifiScanStatus.text = getString(R.string.wifi_scanning)

        try {
            // startScan() is deprecated and may be refused by the system
            @Suppress("DEPRECATION")
            val started = wifiManager.startScan()
            // A refused or throwing start hides the spinner at once and lists the cached
            // scanResults instead of waiting for a broadcast.
            if (!started) {
                // If the scan was not started, show the last available results
                handleScanResults(false)
            }
        } catch (_: Exception) {
            handleScanResults(false)
        }

        // Safety timeout to clear loading spinner if broadcast never arrives
        mainHandler.postDelayed({
            // After 6000 ms the spinner and status text are hidden if still visible; a result that
            // arrived earlier has already hidden them, so this then does nothing. Each
            // startWifiScan posts its own timeout.
            if (pbScanningWifi.visibility == View.VISIBLE) {
                pbScanningWifi.visibility = View.GONE
                tvWifiScanStatus.visibility = View.GONE
            }
        }, 6000)
    }

    /**
     * The success flag is not read; the list is always built from wifiManager.scanResults. Any
     * exception while reading or mapping results shows the error empty state with the exception's
     * message, or an empty message if it has none.
     */
    private fun handleScanResults(success: Boolean) {
        pbScanningWifi.visibility = View.GONE
        tvWifiScanStatus.visibility = View.GONE

        try {
            // Hidden networks with a null or blank SSID are dropped. Entries sharing an SSID, such
            // as several access points of one network, collapse to the one with the highest level,
            // so -48 wins over -70. The !! holds because groupBy never yields an empty group.
            val results = wifiManager.scanResults ?: emptyList()
            
            // Filter and Map
            val networks = results
                .filter { !it.SSID.isNullOrBlank() }
                .groupBy { it.SSID }
                .map { (_, group) -> group.maxByOrNull { it.level }!! } // Pick strongest of duplicates
                .map { result ->
                    val capabilities = result.capabilities ?: ""
                    // An entry counts as connected if its SSID equals currentConnectedSsid either
                    // bare or wrapped in quotes; an empty currentConnectedSsid marks nothing. The
                    // connected entry sorts first, then the rest by descending level, e.g. -40,
                    // -60, -80.
                    val isConnected = currentConnectedSsid.isNotEmpty() &&
                            (result.SSID == currentConnectedSsid || result.SSID == "\"$currentConnectedSsid\"")

                    WifiNetworkItem(
                        result.SSID,
                        result.BSSID ?: "",
                        result.level,
                        capabilities,
                        isConnected,
                        false
                    )
                }
                .sortedWith(compareByDescending<WifiNetworkItem> { it.isConnected }
                    .thenByDescending { it.level })

            // The empty state is shown only when filtering left no networks; otherwise it is
            // hidden.
            wifiAdapter.submitList(networks)

            if (networks.isEmpty()) {
                layoutEmptyWifi.visibility = View.VISIBLE
                tvEmptyWifiMessage.text = getString(R.string.wifi_no_networks)
            } else {
                layoutEmptyWifi.visibility = View.GONE
            }
        } catch (e: Exception) {
            layoutEmptyWifi.visibility = View.VISIBLE
            tvEmptyWifiMessage.text = getString(R.string.wifi_scan_error_format, e.message ?: "")
        }
    }

    /**
     * Re-marks the rows already shown after a connectivity change without rescanning. Each copy
     * gets isConnected from an exact SSID match with currentConnectedSsid, then the same
     * connected-first, strongest-first order is applied. Nothing is done while the list is empty.
     */
    private fun updateListCurrentConnected() {
        val currentList = wifiAdapter.currentList
        if (currentList.isNotEmpty()) {
            val updatedList = currentList.map {
                it.copy(isConnected = (it.ssid == currentConnectedSsid))
            }.sortedWith(compareByDescending<WifiNetworkItem> { it.isConnected }
                .thenByDescending { it.level })
            wifiAdapter.submitList(updatedList)
        }
    }

    /**
     * A row already marked connected only shows a toast. Secure networks go through the password
     * dialog; open ones connect straight away with an empty password.
     */
    private fun onWifiItemClicked(item: WifiNetworkItem) {
        if (item.isConnected) {
            toast(getString(R.string.wifi_already_connected, item.ssid))
            return
        }

        if (item.isSecure) {
            showConnectDialog(item)
        } else {
            connectToWifi(item.ssid, "", item.securityType)
        }
    }

    /**
     * Inflates the password dialog, fills in the SSID and localized security type, and shows it
     * through JaecooDialogs.panel.
     */
    private fun showConnectDialog(item: WifiNetworkItem) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_wifi_connect, null, false)
        val tvDialogWifiSsid = dialogView.findViewById<TextView>(R.id.tvDialogWifiSsid)
        val tvDialogSecurityInfo = dialogView.findViewById<TextView>(R.id.tvDialogSecurityInfo)
        val etPassword = dialogView.findViewById<EditText>(R.id.etWifiPassword)
        val btnTogglePw = dialogView.findViewById<ImageButton>(R.id.btnTogglePassword)
        val tvPwError = dialogView.findViewById<TextView>(R.id.tvPasswordError)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnDialogCancel)
        val btnConnect = dialogView.findViewById<TextView>(R.id.btnDialogConnect)

        tvDialogWifiSsid.text = item.ssid
        tvDialogSecurityInfo.text = item.getLocalizedSecurityType(requireContext())

        // Local to this dialog, so each new dialog starts with the password masked.
        var isPasswordVisible = false
        // Each tap flips between plain and masked text and swaps the icon, content description and
        // tint to match.
        btnTogglePw.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                btnTogglePw.setImageResource(R.drawable.ic_visibility_off)
                btnTogglePw.contentDescription = getString(R.string.wifi_hide_password)
                btnTogglePw.imageTintList = ContextCompat.getColorStateList(requireContext(), R.color.accent_primary)
            } else {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                btnTogglePw.setImageResource(R.drawable.ic_visibility)
                btnTogglePw.contentDescription = getString(R.string.wifi_show_password)
                btnTogglePw.imageTintList = ContextCompat.getColorStateList(requireContext(), R.color.icon_default)
            }
            etPassword.setSelection(etPassword.text.length) // Keep cursor at the end
        }

        etPassword.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Any edit hides the length error that Connect may have shown.
            override fun afterTextChanged(s: android.text.Editable?) {
                tvPwError.visibility = View.GONE
            }
        })

        val dialog = JaecooDialogs.panel(requireContext(), dialogView)

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        btnConnect.setOnClickListener {
            val pw = etPassword.text.toString().trim()
            // The trimmed password must have at least 8 characters, the minimum WPA personal
            // passphrase length, so a 7-character entry keeps the dialog open with the error shown
            // and focus on the field.
            if (item.isSecure && pw.length < 8) {
                tvPwError.text = getString(R.string.wifi_password_too_short)
                tvPwError.visibility = View.VISIBLE
                etPassword.requestFocus()
                return@setOnClickListener
            }
            dialog.dismiss()
            connectToWifi(item.ssid, pw, item.securityType)
        }

        dialog.show()
    }

    /**
     * Makes a network suggestion the system can join on its own later, then a network request for
     * an immediate connection whose callback binds this process to the network. Any exception
     * along the way falls through to connectLegacyWifi with the same arguments. WPA3 is used when
     * securityType contains WPA3 in any case, e.g. "WPA2/WPA3"; otherwise WPA2. An empty password
     * leaves the network open.
     */
    @Suppress("DEPRECATION")
    private fun connectToWifi(ssid: String, password: String, securityType: String = "WPA2") {
        toast(getString(R.string.wifi_connecting, ssid))

        try {
            // 1. Suggestion (Persists network and connects automatically when in range)
            val suggestionBuilder = WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
            
            if (password.isNotEmpty()) {
                if (securityType.contains("WPA3", true)) {
                    suggestionBuilder.setWpa3Passphrase(password)
                } else {
                    suggestionBuilder.setWpa2Passphrase(password)
                }
            }
            
            val suggestion = suggestionBuilder.build()
            val suggestions = listOf(suggestion)
            // The suggestion and the specifier below are built from the same SSID and passphrase
            // rules.
            wifiManager.addNetworkSuggestions(suggestions)

            // 2. Request Specifier (Connects immediately to the foreground)
            val specifierBuilder = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
            
            if (password.isNotEmpty()) {
                if (securityType.contains("WPA3", true)) {
                    specifierBuilder.setWpa3Passphrase(password)
                } else {
                    specifierBuilder.setWpa2Passphrase(password)
                }
            }

            // A request built this way asks for internet access by default; removing that
            // capability lets a Wi-Fi network without internet access still satisfy it.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifierBuilder.build())
                .build()

            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    super.onAvailable(network)
                    // Binding sends this process's new sockets over the requested network even
                    // when it is not the system default. The callback does not run on the main
                    // thread, so the toast and UI refresh are posted to mainHandler.
                    connectivityManager.bindProcessToNetwork(network)
                    mainHandler.post {
                        toast(getString(R.string.wifi_connected_success, ssid), JaecooToast.Kind.SUCCESS)
                        loadWifiInfo()
                        startWifiScan()
                    }
                }

                override fun onLost(network: android.net.Network) {
                    super.onLost(network)
                    // The binding ends with the network, so traffic goes back to the default one.
                    connectivityManager.bindProcessToNetwork(null)
                }

                // Called when the request cannot be satisfied; only a failure toast is shown.
                override fun onUnavailable() {
                    super.onUnavailable()
                    mainHandler.post {
                        toast(getString(R.string.wifi_connect_failed, ssid), JaecooToast.Kind.ERROR)
                    }
                }
            }
            // The previous request is released before the new one is made, so this fragment holds
            // at most one request and binding. The callback is stored only after requestNetwork
            // returns, so a throwing request leaves nothing to release.
            releaseNetworkRequest()
            connectivityManager.requestNetwork(request, callback)
            networkCallback = callback

        } catch (_: Exception) {
            connectLegacyWifi(ssid, password, securityType)
        }
    }

    /** Unregisters the last connect's request and ends the process binding that it made. */
    private fun releaseNetworkRequest() {
        // Does nothing when no request is held; the field is cleared first so a repeat call is
        // also a no-op.
        val callback = networkCallback ?: return
        networkCallback = null
        connectivityManager.unregisterNetworkCallback(callback)
        connectivityManager.bindProcessToNetwork(null)
    }

    /**
     * Uses the older configuration API, where the SSID and passphrase must be wrapped in quotes,
     * so MyNet becomes "MyNet". An empty password sets up an open network through KeyMgmt.NONE.
     * securityType is not read here.
     */
    @Suppress("DEPRECATION")
    private fun connectLegacyWifi(ssid: String, password: String, securityType: String) {
        try {
            val conf = WifiConfiguration()
            conf.SSID = "\"$ssid\""

            if (password.isNotEmpty()) {
                conf.preSharedKey = "\"$password\""
            } else {
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }

            val netId = wifiManager.addNetwork(conf)
            // addNetwork returns -1 on failure. On success the device disconnects and reconnects
            // with this network enabled, and the UI is refreshed after 3000 ms because no callback
            // reports the outcome.
            if (netId != -1) {
                wifiManager.disconnect()
                wifiManager.enableNetwork(netId, true)
                wifiManager.reconnect()
                toast(getString(R.string.wifi_connecting, ssid))

                mainHandler.postDelayed({
                    loadWifiInfo()
                    startWifiScan()
                }, 3000)
            } else {
                // Fallback to system settings if the network could not be added
                openSystemWifiSettings()
            }
        } catch (_: Exception) {
            openSystemWifiSettings()
        }
    }

    /**
     * Tries the Wi-Fi settings screen, then wireless settings, then the main settings screen, each
     * only if the previous startActivity threw; the last failure is shown as an error toast.
     */
    private fun openSystemWifiSettings() {
        try {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        } catch (_: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            } catch (_: Exception) {
                try {
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                } catch (e: Exception) {
                    toast(getString(R.string.wifi_open_settings_error, e.message ?: ""), JaecooToast.Kind.ERROR)
                }
            }
        }
    }

    /**
     * Apps targeting Android 10 or later get false from setWifiEnabled, and any exception also
     * counts as failure. On success the UI shows ENABLING or DISABLING, and the state broadcast
     * later brings the final state. On failure the system Wi-Fi panel opens, or the settings chain
     * if the panel cannot, and the switch is reset to the real radio state.
     */
    private fun setWifiEnabledState(enable: Boolean) {
        val success = try {
            @Suppress("DEPRECATION")
            wifiManager.setWifiEnabled(enable)
        } catch (_: Exception) {
            false
        }

        if (success) {
            updateWifiUiState(if (enable) WifiManager.WIFI_STATE_ENABLING else WifiManager.WIFI_STATE_DISABLING)
        } else {
            try {
                startActivity(Intent(Settings.Panel.ACTION_WIFI))
            } catch (_: Exception) {
                openSystemWifiSettings()
            }
            updateWifiToggleUi()
        }
    }

    /**
     * Maps the current radio state to ENABLED or DISABLED and applies it; returns early if called
     * before onViewCreated set wifiManager.
     */
    private fun updateWifiToggleUi() {
        if (!::wifiManager.isInitialized) return
        val state = if (wifiManager.isWifiEnabled) WifiManager.WIFI_STATE_ENABLED else WifiManager.WIFI_STATE_DISABLED
        updateWifiUiState(state)
    }

    /**
     * Returns early when a broadcast arrives while the fragment has no view or context. ENABLED
     * and DISABLED set the switch, buttons and list; ENABLING and DISABLING change only the status
     * text and icon tint. Any other value, such as WIFI_STATE_UNKNOWN, is resolved by reading
     * isWifiEnabled again, which yields ENABLED or DISABLED, so the recursion stops after one
     * step.
     */
    private fun updateWifiUiState(state: Int) {
        if (!isAdded || view == null) return
        val ctx = context ?: return
        when (state) {
            WifiManager.WIFI_STATE_ENABLED -> {
                // The flag brackets the isChecked write so the listener ignores this change.
                isUpdatingWifiSwitch = true
                switchWifiToggle.isChecked = true
                isUpdatingWifiSwitch = false

                tvWifiSwitchStatus.text = getString(R.string.wifi_switch_enabled_desc)
                ivWifiSwitchIcon.setColorFilter(ContextCompat.getColor(ctx, R.color.icon_active))

                btnRefreshWifi.isEnabled = true
                btnRefreshWifi.alpha = 1f

                cardCurrentWifi.visibility = View.VISIBLE
                btnScanWifi.visibility = View.VISIBLE
                // Entering ENABLED always reloads the card and starts a scan, which also happens
                // on every onResume while Wi-Fi is on.
                loadWifiInfo()
                startWifiScan()
            }
            WifiManager.WIFI_STATE_DISABLED -> {
                isUpdatingWifiSwitch = true
                switchWifiToggle.isChecked = false
                isUpdatingWifiSwitch = false

                tvWifiSwitchStatus.text = getString(R.string.wifi_switch_disabled_desc)
                ivWifiSwitchIcon.setColorFilter(ContextCompat.getColor(ctx, R.color.text_muted))

                btnRefreshWifi.isEnabled = false
                btnRefreshWifi.alpha = 0.4f

                cardCurrentWifi.visibility = View.GONE
                btnScanWifi.visibility = View.GONE
                pbScanningWifi.visibility = View.GONE
                tvWifiScanStatus.visibility = View.GONE
                // Clearing the list and showing the disabled message keeps stale networks off
                // screen while Wi-Fi is off.
                wifiAdapter.submitList(emptyList())
                layoutEmptyWifi.visibility = View.VISIBLE
                tvEmptyWifiMessage.text = getString(R.string.wifi_switch_disabled_desc)
            }
            WifiManager.WIFI_STATE_ENABLING -> {
                tvWifiSwitchStatus.text = getString(R.string.wifi_state_enabling)
                ivWifiSwitchIcon.setColorFilter(ContextCompat.getColor(ctx, R.color.icon_active))
            }
            WifiManager.WIFI_STATE_DISABLING -> {
                tvWifiSwitchStatus.text = getString(R.string.wifi_state_disabling)
                ivWifiSwitchIcon.setColorFilter(ContextCompat.getColor(ctx, R.color.text_muted))
            }
            else -> updateWifiToggleUi()
        }
    }

    /**
     * Checks whether the default network uses Wi-Fi transport, so a Wi-Fi link that is up but not
     * the default shows as disconnected. It also sets currentConnectedSsid for the list code.
     */
    @Suppress("DEPRECATION")
    private fun loadWifiInfo() {
        val activeNetwork = connectivityManager.activeNetwork
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
        val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

        if (isWifi) {
            val info = wifiManager.connectionInfo
            // connectionInfo reports the SSID in quotes, which are stripped. An empty value or
            // <unknown ssid>, as returned without location permission, shows the generic
            // active-network label, and that label becomes currentConnectedSsid.
            var ssid = info?.ssid?.replace("\"", "") ?: ""
            if (ssid.isEmpty() || ssid == "<unknown ssid>") {
                ssid = getString(R.string.wifi_active_name)
            }
            currentConnectedSsid = ssid

            // Missing info falls back to zeros: speed 0 shows the auto label, frequency 0 adds no
            // band suffix, and address 0 shows the placeholder.
            val rssiValue = info?.rssi ?: 0
            val speedMbps = info?.linkSpeed ?: 0
            val frequency = info?.frequency ?: 0
            val ipValue = info?.ipAddress ?: 0
            // ipAddress is a little-endian int, so 0x0100A8C0 formats as 192.168.0.1. A value of 0
            // means no address was reported, shown as the placeholder.
            val ipString = if (ipValue != 0) {
                Formatter.formatIpAddress(ipValue)
            } else {
                "--"
            }

            // Determine Band
            val band = when {
                // Frequency is in MHz: 2437 gives 2.4 GHz, 5180 gives 5.0 GHz, anything above 5900
                // such as 5955 gives 6.0 GHz, and values in the gaps add no suffix.
                frequency in 2400..2500 -> " (2.4 GHz)"
                frequency in 4900..5900 -> " (5.0 GHz)"
                frequency > 5900 -> " (6.0 GHz)"
                else -> ""
            }

            val signalQuality = when {
                // RSSI in dBm is checked from the top bucket down: -45 is very strong, -60 strong,
                // -70 fair and -80 weak. The raw value is also put into the formatted text.
                rssiValue >= -50 -> getString(R.string.wifi_signal_very_strong)
                rssiValue >= -65 -> getString(R.string.wifi_signal_strong)
                rssiValue >= -75 -> getString(R.string.wifi_signal_fair)
                else -> getString(R.string.wifi_signal_weak)
            }
            val signalInfoStr = getString(R.string.wifi_signal_format, signalQuality, rssiValue)

            // Update UI
            tvWifiBadgeState.text = getString(R.string.wifi_status_connected)
            tvWifiBadgeState.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_success))
            
            tvWifiSsid.text = ssid
            tvWifiStatusDetail.text = getString(R.string.wifi_connected_internet)
            tvWifiStatusDetail.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_success))
            
            tvWifiIp.text = ipString
            tvWifiSignal.text = signalInfoStr
            // Example: 866 Mbps at 5180 MHz shows "866 Mbps (5.0 GHz)".
            tvWifiSpeed.text = if (speedMbps > 0) "${speedMbps} Mbps$band" else getString(R.string.wifi_speed_auto)
        } else {
            // Clearing currentConnectedSsid makes the next list build mark no row as connected.
            currentConnectedSsid = ""
            tvWifiBadgeState.text = getString(R.string.wifi_status_disconnected)
            tvWifiBadgeState.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_warning))

            tvWifiSsid.text = getString(R.string.wifi_not_connected_label)
            tvWifiStatusDetail.text = getString(R.string.wifi_select_network_hint)
            tvWifiStatusDetail.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_warning))

            tvWifiIp.text = "--"
            tvWifiSignal.text = "--"
            tvWifiSpeed.text = "--"
        }
    }
}
