/*
 * Runs device commands picked by the commandType given at construction, each working on the
 * pipe-separated fields of Command.commandString. Type 0 builds an Android intent, with extras
 * from a JSON array, and starts or broadcasts it. Type 1 joins an EAP-TLS Wi-Fi network through
 * connectToNetwork, which may call saveRootCa to copy the chain's last certificate into the user
 * CA directory with a root shell. Types 2 and 3 drive a display panel, either with checksummed
 * SICP frames over a loopback socket or through a panel client. Any other type sends power or
 * MAC-address requests to another loopback port. Apart from type 1, which turns each failure into
 * an unsuccessful result, the branches throw when their device check or the command text does not
 * match.
 */
package app.command;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import base.CommandHandler;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;

import app.device.DeviceControl;
import app.device.DeviceUtils;
import app.device.LoopbackSocketClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import result.TextCommandResult;

import app.parsing.PanelQueryTask;
import app.parsing.PanelReadTask;
import app.parsing.SharpDisplayControl;
import app.parsing.SharpPanelClient;
import app.parsing.SharpProtocol;

import shell.RootShell;

import sicp.SicpCommand;
import sicp.SicpFrames;

import app.core.TypedPredicate;

import app.quavalor.Utils;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Adds no state beyond commandType. It reads the inherited context field as an Android Context for
 * system services, intents and the device lookup, so that field must hold a Context before execute
 * runs.
 */
public final class VendorCommand extends CommandHandler {
    /**
     * Picks the branch in execute: 0 intent, 1 Wi-Fi, 2 SICP frames, 3 panel client. Any other
     * value goes to the loopback power and MAC-address branch.
     */
    public final int commandType;

    public VendorCommand(int commandType) {
        super(1);
        this.commandType = commandType;
    }

    /**
     * Returns the trimmed field at index and throws if the array is too short or the field is
     * blank. With parts {"x","  7 "}, index 1 gives "7", and index 2 throws.
     */
    public static String requireArgument(String[] arguments, int index) throws Exception {
        if (arguments.length <= index || arguments[index].trim().isEmpty()) {
            throw new Exception(Utils.concatIntPrefix(index, "Missing argument "));
        }
        return arguments[index].trim();
    }

    /**
     * Parses the value as decimal and rethrows a NumberFormatException as a plain Exception that
     * names the bad value, so callers get one exception type.
     */
    public static int parseValue(String value) throws Exception {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Exception(Utils.concatStrings("Not a valid value: ", value));
        }
    }

    /**
     * Parses the opcode as hex, with or without a 0x prefix. The prefix test is on the lowercased
     * text, so "0x1F", "0X1F" and "1f" all give 31. Integer.parseInt also accepts a leading minus
     * sign.
     */
    public static int parseOpcode(String opcode) throws Exception {
        String digits = opcode.toLowerCase().startsWith("0x") ? opcode.substring(2) : opcode;
        try {
            return Integer.parseInt(digits, 16);
        } catch (NumberFormatException e) {
            throw new Exception("Not a valid opcode: ".concat(opcode));
        }
    }

    /**
     * Writes the certificate as PEM and installs it under the user CA directory through a root
     * shell. Every failure, including a rejected name, is only logged, so connectToNetwork carries
     * on either way.
     */
    public static void saveRootCa(String name, X509Certificate certificate) {
        try {
            String property = System.getProperty("line.separator");
            if (property == null) {
                property = "\n";
            }
            // A name that contains a path separator differs from its own getName(), so only a bare
            // file name passes, and "." and ".." are refused as well.
            if (!name.equals(new File(name).getName()) || name.equals(".") || name.equals("..")) {
                throw new Exception("Not a valid file name: " + name);
            }
            // The DER bytes are Base64-encoded and broken into 64-character lines joined by the
            // platform line separator, or "\n" if that property is null, then wrapped in the BEGIN
            // and END CERTIFICATE lines.
            String pem = "-----BEGIN CERTIFICATE-----" + property + BaseEncoding.base64().withSeparator(property, 64).encode(certificate.getEncoded()) + property + "-----END CERTIFICATE-----";
            // The PEM is first written to external storage. The root shell then creates the target
            // directory, moves the file into it and sets system ownership, with mode 755 on the
            // directory and 644 on the file.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + name);
            Files.write(pem.getBytes(), file);
            ArrayList commands = new ArrayList();
            commands.add("mkdir -p /data/misc/user/0/cacerts-added");
            String target = shellQuote("/data/misc/user/0/cacerts-added/" + name);
            commands.add("mv " + shellQuote(file.getAbsolutePath()) + " " + target);
            commands.add("chown system.system /data/misc/user/0/cacerts-added");
            commands.add("chmod 755 /data/misc/user/0/cacerts-added");
            commands.add("chown system.system " + target);
            commands.add("chmod 644 " + target);
            RootShell.run("su", (String[]) commands.toArray(new String[commands.size()]));
        } catch (Exception e) {
            Log2.get("WifiConfigureCommand").error("saveRootCa: Unable to save, e = %s", e.getMessage());
        }
    }

    /**
     * Wraps the value in single quotes for the shell and turns each embedded quote into '\''. For
     * example, a'b becomes 'a'\''b', so spaces and quotes in a name stay one argument.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Finds the newest certificate file, loads it as a key store and puts the first usable alias's
     * key and certificate into an EAP-TLS configuration. It then adds and enables the network,
     * returning enableNetwork's result. Certificate or key store failures are rethrown with a
     * generic message.
     */
    public boolean connectToNetwork(String ssid, String certificateExtension, String identity, String password, String domainSuffix, boolean saveRootCa, String rootCaName, String keyStoreType) throws Exception {
        Log2.get("WifiConfigureCommand").debug("connectToNetwork: %s", ssid);
        File file = null;
        if (certificateExtension.equalsIgnoreCase("p12") || certificateExtension.equalsIgnoreCase("pfx")) {
            Context context = (Context) this.context;
            Log2.get("XFA:FileManager").debug("getCertPathWithHighestId: resolving %s with highest ID", certificateExtension);
            int highestId = 0;
            // Walks breadth-first through the library path when PlayerSettings.customFileLocation
            // is set, and otherwise through the app's files directory. It keeps the file of the
            // given extension whose base name is the largest number.
            for (File candidate : Files.fileTraverser().breadthFirst(new File(PlayerSettings.customFileLocation ? PlayerSettings.libraryPath : context.getFilesDir().getPath()))) {
                if (candidate.isFile() && Files.getFileExtension(candidate.getPath()).equalsIgnoreCase(certificateExtension)) {
                    try {
                        // Names that are not integers are skipped. From 3.p12, 12.p12 and abc.p12,
                        // the file 12.p12 is picked. Because the comparison starts from 0, a file
                        // named 0 or a negative number is never chosen.
                        int id = Integer.parseInt(Files.getNameWithoutExtension(candidate.getName()));
                        if (id > highestId) {
                            file = candidate;
                            highestId = id;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            if (file != null) {
                Log2.get("XFA:FileManager").debug("getCertPathWithHighestId: found %s", file);
            } else {
                throw new Exception("getCertPathWithHighestId: No certificates found with extension ".concat(certificateExtension));
            }
        }
        if (file == null) {
            // The key store is always read from a certificate file, so only p12 and pfx can work.
            throw new Exception("connectToNetwork: unsupported certificate extension ".concat(certificateExtension));
        }
        // Looks up the Wi-Fi manager from the application context, so it is not tied to the
        // lifetime of the handler's own context.
        WifiManager wifiManager = (WifiManager) ((Context) this.context).getApplicationContext().getSystemService("wifi");
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID wrapped in double quotes. Without them, the
        // value would be read as a hex SSID.
        wifiConfiguration.SSID = "\"" + ssid + "\"";
        // Each bit set is cleared before the allowed values are set. Key management allows WPA_EAP
        // and IEEE8021X, with CCMP and TKIP as pairwise ciphers and RSN and WPA as protocols.
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfiguration.allowedProtocols.clear();
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        WifiEnterpriseConfig wifiEnterpriseConfig = new WifiEnterpriseConfig();
        // EAP-TLS authenticates with the client certificate alone, so no inner (phase 2) method is
        // set.
        wifiEnterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
        wifiEnterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
        try {
            Log2.get("WifiConfigureCommand").debug("getCertificate: path = %s", file.getName());
            // keyStoreType comes from the command, with "pkcs12" as the default in execute. The
            // same password opens the store and unlocks each private key.
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                keyStore.load(inputStream, password.toCharArray());
            }
            Enumeration<String> aliases = keyStore.aliases();
            boolean found = false;
            // The loop stops at the first alias that yields both a certificate and a private key.
            // An alias that throws is logged, and the next alias is tried.
            while (aliases.hasMoreElements() && !found) {
                String alias = aliases.nextElement();
                // An empty or null identity accepts every alias. Otherwise only an alias equal to
                // it, ignoring case, is used.
                if (Strings.isNullOrEmpty(identity) || identity.equalsIgnoreCase(alias)) {
                    try {
                        Log2.get("WifiConfigureCommand").debug("getCertificate: Processing alias %s", alias);
                        X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
                        if (x509Certificate == null) {
                            throw new Exception("Unable to extract X509 Certificate");
                        }
                        Log2.get("WifiConfigureCommand").debug("getCertificate: X509 Certificate extracted");
                        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                        if (privateKey == null) {
                            throw new Exception("Unable to extract private key");
                        }
                        Log2.get("WifiConfigureCommand").debug("getCertificate: Private Key extracted");
                        wifiEnterpriseConfig.setClientKeyEntry(privateKey, x509Certificate);
                        // The EAP identity is set to the alias as stored in the key store, not to
                        // the identity argument, so the store's letter case is the one sent.
                        wifiEnterpriseConfig.setIdentity(alias);
                        if (!Strings.isNullOrEmpty(domainSuffix)) {
                            wifiEnterpriseConfig.setDomainSuffixMatch(domainSuffix);
                        }
                        Certificate[] certificateChain = keyStore.getCertificateChain(alias);
                        // The chain's last element is taken as the root CA, and only when the
                        // chain holds more than one certificate. A lone self-signed entry is not
                        // set as CA.
                        if (certificateChain != null && certificateChain.length > 1) {
                            Log2.get("WifiConfigureCommand").debug("getCertificate: chain detected, setting CA.");
                            wifiEnterpriseConfig.setCaCertificate((X509Certificate) certificateChain[certificateChain.length - 1]);
                        }
                        // The root CA is saved only when the flag is set, a name is given and a
                        // chain exists. A missing name or chain is only logged and does not stop
                        // the connection.
                        if (saveRootCa) {
                            found = true;
                            if (!Strings.isNullOrEmpty(rootCaName)) {
                                Log2.get("WifiConfigureCommand").debug("getCertificate: attempting to save root ca from certificate chain with name %s", rootCaName);
                                if (certificateChain != null && certificateChain.length > 1) {
                                    saveRootCa(rootCaName, (X509Certificate) certificateChain[certificateChain.length - 1]);
                                } else {
                                    Log2.get("WifiConfigureCommand").error("getCertificate: no chain for this alias %s", alias);
                                }
                            } else {
                                Log2.get("WifiConfigureCommand").error("getCertificate: no name given for the root ca, not saved");
                            }
                        }
                        found = true;
                    } catch (Exception e) {
                        Log2.get("WifiConfigureCommand").error("getCertificate: alias not valid: %s, e = %s", alias, e.getMessage());
                    }
                } else {
                    Log2.get("WifiConfigureCommand").debug("getCertificate: Skipping alias %s which does not match provided identity", alias);
                }
            }
            if (!found) {
                throw new Exception("No valid aliases");
            }
        } catch (Exception e) {
            Log2.get("WifiConfigureCommand").error("getCertificate: Unable to load certificate: %s, e = %s", file.getName(), e.getMessage());
            throw new Exception("getCertificate: Unable to load certificate");
        }
        wifiConfiguration.enterpriseConfig = wifiEnterpriseConfig;
        // addNetwork returns -1 when the configuration is rejected; enableNetwork returns false
        // when the network cannot be enabled, and that is what the caller reports.
        int networkId = wifiManager.addNetwork(wifiConfiguration);
        if (networkId == -1) {
            // From Android 10 only system and device-owner apps may add networks.
            throw new Exception("connectToNetwork: the network configuration was refused");
        }
        Log2.get("WifiConfigureCommand").debug("connectToNetwork: network created with ID %s", networkId);
        return wifiManager.enableNetwork(networkId, true);
    }

    /**
     * Each call runs one branch and returns a result. In most branches, a malformed command or a
     * failed device check ends in an exception instead.
     */
    public final CommandResult execute(Command command) throws Exception {
        switch (this.commandType) {
            case 0: {
                // Expected form: intent|<type>|<action>|<extras JSON>. Text after a fourth pipe is
                // ignored, so the JSON payload itself cannot contain a pipe.
                String[] parts = command.commandString.split("\\|");
                if (parts.length >= 3) {
                    Intent intent = new Intent();
                    intent.setAction(parts[2]);
                    if (parts.length > 3) {
                        String payload = TagExpander.expand(3, parts[3], System.currentTimeMillis());
                        // The payload must be a JSON array of {type,name,value} objects. For
                        // example, [{"type":"int","name":"level","value":3}] adds the int extra
                        // level=3. Types are matched ignoring case, and unknown types are skipped
                        // without error.
                        JSONArray extras = new JSONArray(payload);
                        for (int index = 0; index < extras.length(); index++) {
                            JSONObject extra = extras.getJSONObject(index);
                            String type = extra.getString("type");
                            if (type.equalsIgnoreCase("string")) {
                                intent.putExtra(extra.getString("name"), extra.getString("value"));
                            } else if (type.equalsIgnoreCase("int")) {
                                intent.putExtra(extra.getString("name"), extra.getInt("value"));
                            } else if (type.equalsIgnoreCase("bool")) {
                                intent.putExtra(extra.getString("name"), extra.getBoolean("value"));
                            } else if (type.equalsIgnoreCase("intArray")) {
                                JSONArray values = extra.getJSONArray("value");
                                int[] intValues = new int[values.length()];
                                for (int valueIndex = 0; valueIndex < values.length(); valueIndex++) {
                                    // optInt gives 0 for an element that is not a number, so
                                    // [1,"x",3] becomes {1,0,3}.
                                    intValues[valueIndex] = values.optInt(valueIndex);
                                }
                                intent.putExtra(extra.getString("name"), intValues);
                            }
                        }
                    }
                    // An activity is started from a non-Activity context here, which Android only
                    // allows with FLAG_ACTIVITY_NEW_TASK. "service" starts a service, and every
                    // other type word is sent as a broadcast.
                    if (parts[1].equals("activity")) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ((Context) this.context).startActivity(intent);
                    } else if (parts[1].equals("service")) {
                        ((Context) this.context).startService(intent);
                    } else {
                        ((Context) this.context).sendBroadcast(intent);
                    }
                    return new CommandResult(true);
                }
                // With only one or two fields there is no action to set, so nothing is sent.
                throw new Exception("Malformed intent command, expected at least 3 fields (intent|<type>|<action>), got " + parts.length);
            }
            case 1: {
                CommandResult result = new CommandResult();
                try {
                    String[] parts = command.commandString.split("\\|");
                    // Fields: 1 SSID, 2 certificate extension, 3 identity, 4 key store password,
                    // then optional 5 domain suffix, 6 "1" to save the root CA, 7 root CA file
                    // name and 8 key store type (default pkcs12). Fewer than five fields throws
                    // inside the try and ends as a failed result.
                    boolean connected = connectToNetwork(parts[1], parts[2], parts[3], parts[4], parts.length > 5 ? parts[5] : "",
                            parts.length > 6 && parts[6].equals("1"), parts.length > 7 ? parts[7] : "",
                            parts.length > 8 ? parts[8] : "pkcs12");
                    if (connected) {
                        Log2.get("WifiConfigureCommand").debug("execute: successfully connected to network");
                    }
                    result.success = connected;
                } catch (Exception e) {
                    // Only the exception's hash code reaches the caller as errorCode. The message
                    // goes to the log alone.
                    result.errorCode = e.hashCode();
                    Log2.get("WifiConfigureCommand").error("execute: %s", e.getMessage());
                }
                return result;
            }
            case 2: {
                // Field 0 chooses the family: tpv_led, ignoring case, selects LED colour or enable
                // commands. Any other word selects power and mute commands keyed by field 1. A
                // missing field 1 throws out of execute.
                if (DeviceUtils.isTpvDevice()) {
                    String[] parts = command.commandString.split("\\|");
                    List list;
                    if (parts[0].equalsIgnoreCase("tpv_led")) {
                        String ledState = parts[1];
                        switch (ledState) {
                            case "on":
                                list = Collections.singletonList(SicpCommand.SICP_COMMAND_SET_LED_CONTROL_ENABLE);
                                break;
                            case "off":
                                list = Collections.singletonList(SicpCommand.SICP_COMMAND_SET_LED_CONTROL_DISABLE);
                                break;
                            case "red":
                                list = Collections.singletonList(SicpCommand.SICP_COMMAND_SET_LED_CONTROL_RED);
                                break;
                            case "blue":
                                list = Collections.singletonList(SicpCommand.SICP_COMMAND_SET_LED_CONTROL_BLUE);
                                break;
                            case "green":
                                list = Collections.singletonList(SicpCommand.SICP_COMMAND_SET_LED_CONTROL_GREEN);
                                break;
                            case "white":
                                list = Collections.singletonList(SicpCommand.SICP_COMMAND_SET_LED_CONTROL_WHITE);
                                break;
                            default:
                                throw new Exception("Unknown Command ".concat(ledState));
                        }
                    } else {
                        String action = parts[1];
                        SicpCommand muteOn = SicpCommand.SICP_COMMAND_SET_MUTE_ON;
                        SicpCommand muteOff = SicpCommand.SICP_COMMAND_SET_MUTE_OFF;
                        switch (action) {
                            case "unmute":
                                list = Collections.singletonList(muteOff);
                                break;
                            case "screenon":
                                list = Collections.singletonList(SicpCommand.SICP_COMMAND_SET_POWERSTATE_SCREEN_ON);
                                break;
                            case "mute":
                                list = Collections.singletonList(muteOn);
                                break;
                            case "screenoff":
                                list = Collections.singletonList(SicpCommand.SICP_COMMAND_SET_POWERSTATE_SCREEN_OFF);
                                break;
                            case "backlightoff":
                                // Turning the backlight off also mutes, and turning it on also
                                // unmutes, so each of these sends two frames in list order.
                                list = Arrays.asList(SicpCommand.SICP_COMMAND_SET_BACKLIGHT_OFF, muteOn);
                                break;
                            case "backlighton":
                                list = Arrays.asList(SicpCommand.SICP_COMMAND_SET_BACKLIGHT_ON, muteOff);
                                break;
                            default:
                                throw new Exception("Unknown Command ".concat(action));
                        }
                    }
                    // Each call opens its own client on loopback port 5000, and all frames for
                    // this command go through it.
                    LoopbackSocketClient client = new LoopbackSocketClient(5000);
                    Iterator iterator = list.iterator();
                    boolean succeeded = true;
                    while (iterator.hasNext()) {
                        byte[] frame;
                        // Each SicpCommand ordinal from 0 to 13 selects a fixed frame template
                        // from SicpFrames.
                        switch (((SicpCommand) iterator.next()).ordinal()) {
                            case 0:
                                frame = SicpFrames.frameForOrdinal0;
                                break;
                            case 1:
                                frame = SicpFrames.frameForOrdinal1;
                                break;
                            case 2:
                                frame = SicpFrames.frameForOrdinal2;
                                break;
                            case 3:
                                frame = SicpFrames.frameForOrdinal3;
                                break;
                            case 4:
                                frame = SicpFrames.frameForOrdinal4;
                                break;
                            case 5:
                                frame = SicpFrames.frameForOrdinal5;
                                break;
                            case 6:
                                frame = SicpFrames.frameForOrdinal6;
                                break;
                            case 7:
                                frame = SicpFrames.frameForOrdinal7;
                                break;
                            case 8:
                                frame = SicpFrames.frameForOrdinal8;
                                break;
                            case 9:
                                frame = SicpFrames.frameForOrdinal9;
                                break;
                            case 10:
                                frame = SicpFrames.frameForOrdinal10;
                                break;
                            case 11:
                                frame = SicpFrames.frameForOrdinal11;
                                break;
                            case 12:
                                frame = SicpFrames.frameForOrdinal12;
                                break;
                            case 13:
                                frame = SicpFrames.frameForOrdinal13;
                                break;
                            default:
                                frame = null;
                                break;
                        }
                        if (frame != null) {
                            // The template is a shared static array. Writing the checksum into a
                            // copy keeps the template unchanged for later commands.
                            frame = frame.clone();
                            // the last byte of each frame carries its checksum
                            frame[frame.length - 1] = SicpFrames.checksum(frame);
                        }
                        // With &=, every frame in the list is still sent after one fails, and the
                        // result is true only when all of them were acknowledged.
                        succeeded &= SicpFrames.isAcknowledged(client.send(frame, new TypedPredicate(1)));
                    }
                    if (!succeeded) {
                        Log2.get("PhilipsCommand").error("execute: %s did not succeed", command.commandString);
                    }
                    return new CommandResult(succeeded);
                }
                throw new Exception("Not a Philips model");
            }
            case 3: {
                // The panel-client branch runs only when Build.MANUFACTURER matches, ignoring
                // case, and the device control from DeviceUtils is the expected display-control
                // subclass holding controlChannel.
                if (Build.MANUFACTURER.equalsIgnoreCase("Sharp")) {
                    DeviceControl device = DeviceUtils.getDeviceControl((Context) this.context);
                    if (device instanceof SharpDisplayControl) {
                        SharpPanelClient control = ((SharpDisplayControl) device).controlChannel;
                        // available caches a probe result, and null means the panel was never
                        // probed. A failed probe is asked again, as it may be repeated later. No
                        // probe runs on the main thread, so there an unprobed panel
                        // counts as unavailable and the command fails with "did not answer".
                        Boolean available = control.available;
                        boolean isAvailable;
                        // A cached true answer is used without a new probe. A cached false or a
                        // null answer falls through to the thread check below.
                        if (available != null && available.booleanValue()) {
                            isAvailable = available.booleanValue();
                        } else if (Looper.getMainLooper().isCurrentThread()) {
                            Log2.get("SharpControl").warn("isAvailable: unprobed on the main thread, assuming not");
                            isAvailable = false;
                        } else {
                            isAvailable = ((Boolean) control.query(new PanelReadTask(control, 0), Boolean.FALSE)).booleanValue();
                        }
                        if (isAvailable) {
                            String[] parts = command.commandString.split("\\|");
                            // Field 1 is trimmed and lowercased, so " Volume " matches volume. A
                            // missing field gives "", which falls to the default case and throws.
                            String action = parts.length > 1 ? parts[1].trim().toLowerCase() : "";
                            TextCommandResult result = new TextCommandResult();
                            switch (action) {
                                case "serial":
                                case "model": {
                                    // Serial and model differ only in the code passed to
                                    // PanelQueryTask. A null reply leaves success false and the
                                    // text unset.
                                    String text = (String) control.query(new PanelQueryTask(control, "model".equals(action) ? 49687 : 49686, 2), null);
                                    if (text != null) {
                                        result.setText(text);
                                        result.success = true;
                                    }
                                    break;
                                }
                                case "volume":
                                    // Volume and backlight take a decimal value from field 2 and
                                    // pass it with a fixed code. A bad or missing value throws
                                    // before anything is sent.
                                    result.success = control.setValue(98, parseValue(requireArgument(parts, 2)), "volume");
                                    break;
                                case "screenon":
                                    result.success = control.setPower(1);
                                    break;
                                case "get": {
                                    Integer value = (Integer) control.query(new PanelQueryTask(control, parseOpcode(requireArgument(parts, 2)), 1), null);
                                    if (value != null) {
                                        result.setText(String.valueOf(value));
                                        result.success = true;
                                    }
                                    break;
                                }
                                case "set": {
                                    // The label keeps the opcode as typed, for example "opcode
                                    // 0x1F", while the code sent is the parsed hex value 31.
                                    String label = "opcode " + requireArgument(parts, 2);
                                    result.success = control.setValue(parseOpcode(requireArgument(parts, 2)), parseValue(requireArgument(parts, 3)), label);
                                    break;
                                }
                                case "mute":
                                    // Field 2 equal to "1" sends 1. Any other present value, such
                                    // as "0" or "yes", sends 2.
                                    result.success = control.setValue(141, "1".equals(requireArgument(parts, 2)) ? 1 : 2, "mute");
                                    break;
                                case "input": {
                                    String source = requireArgument(parts, 2);
                                    Map sources = SharpProtocol.SOURCES;
                                    Integer sourceCode = null;
                                    // A name found in SharpProtocol.SOURCES takes priority;
                                    // otherwise the argument is parsed as a hex code, so "0a" and
                                    // "0x0A" both give 10.
                                    if (source != null) {
                                        sourceCode = (Integer) sources.get(source.trim().toLowerCase());
                                    }
                                    result.success = control.setValue(96, sourceCode != null ? sourceCode.intValue() : parseOpcode(source), "input source");
                                    break;
                                }
                                case "power": {
                                    String state = requireArgument(parts, 2);
                                    int powerMode;
                                    // Power words map to modes on=1, standby=2, suspend=3, off=4,
                                    // ignoring case. The same table is used in reverse by
                                    // powerstate.
                                    switch (state.toLowerCase()) {
                                        case "standby":
                                            powerMode = 2;
                                            break;
                                        case "suspend":
                                            powerMode = 3;
                                            break;
                                        case "on":
                                            powerMode = 1;
                                            break;
                                        case "off":
                                            powerMode = 4;
                                            break;
                                        default:
                                            throw new Exception("Unknown power state ".concat(state));
                                    }
                                    result.success = control.setPower(powerMode);
                                    break;
                                }
                                case "screenoff":
                                    // screenoff sends mode 2, the same as power standby, and
                                    // screenon sends mode 1, the same as power on.
                                    result.success = control.setPower(2);
                                    break;
                                case "temperature": {
                                    Integer temperature = (Integer) control.query(new PanelQueryTask(control, 633, 1), null);
                                    if (temperature != null) {
                                        // The raw reading is halved into a decimal string, so a
                                        // reply of 85 gives "42.5".
                                        result.setText(String.valueOf(temperature.intValue() / 2.0));
                                        result.success = true;
                                    }
                                    break;
                                }
                                case "powerstate": {
                                    Integer powerState = (Integer) control.query(new PanelReadTask(control, 1), null);
                                    if (powerState != null) {
                                        int intValue = powerState.intValue();
                                        // Reverses the power table: 1 gives "on", 2 "standby", 3
                                        // "suspend" and 4 "off". Any other value is returned as
                                        // its number, so 5 gives "5".
                                        result.setText(intValue != 1 ? intValue != 2 ? intValue != 3 ? intValue != 4 ? String.valueOf(intValue) : "off" : "suspend" : "standby" : "on");
                                        result.success = true;
                                    }
                                    break;
                                }
                                case "backlight":
                                    result.success = control.setValue(16, parseValue(requireArgument(parts, 2)), "backlight");
                                    break;
                                default:
                                    throw new Exception("Unknown Command " + command.commandString);
                            }
                            // Only branches that reach the panel and get no usable reply are
                            // logged here. Argument errors have already thrown.
                            if (!result.success) {
                                Log2.get("SharpCommand").error("execute: %s did not succeed", command.commandString);
                            }
                            return result;
                        }
                        throw new Exception("Panel control server did not answer");
                    }
                    throw new Exception("Sharp device implementation not active");
                }
                throw new Exception("Not a Sharp model");
            }
            default: {
                // Any commandType other than 0 to 3 lands here, and only on a matching
                // manufacturer. A command that starts with the macaddress prefix asks for a MAC
                // address, and the exact screenon and screenoff texts send power requests.
                if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
                    byte[] request;
                    boolean readMacAddress;
                    if (command.commandString.startsWith("sony|macaddress")) {
                        String[] parts = command.commandString.split("\\|");
                        String defaultInterface = "eth0";
                        // Field 2 names the network interface. It defaults to eth0 when it is
                        // missing or empty.
                        String networkInterface = (parts.length < 3 || parts[2].isEmpty()) ? defaultInterface : parts[2];
                        StringBuilder builder = new StringBuilder(16);
                        // The interface name is cut or padded to exactly 16 characters with '#'.
                        // For example, eth0 becomes eth0 followed by twelve '#'.
                        builder.append(networkInterface, 0, Math.min(networkInterface.length(), 16));
                        for (int length = builder.length(); length < 16; length++) {
                            builder.append('#');
                        }
                        request = DeviceUtils.buildHeader('E', "MADR", builder.toString());
                        readMacAddress = true;
                    } else {
                        if (command.commandString.equals("sony|screenon")) {
                            // The power value is zero-padded to 16 digits, so on gives
                            // "0000000000000001" and off gives sixteen zeros.
                            request = DeviceUtils.buildHeader('C', "POWR", String.format("%016d", 1));
                        } else if (command.commandString.equals("sony|screenoff")) {
                            request = DeviceUtils.buildHeader('C', "POWR", String.format("%016d", 0));
                        } else {
                            throw new Exception("Unknown Command " + command.commandString);
                        }
                        readMacAddress = false;
                    }
                    // The power and MAC requests share loopback port 20060, with one client per
                    // call.
                    LoopbackSocketClient client = new LoopbackSocketClient(20060);
                    TextCommandResult result = new TextCommandResult();
                    if (readMacAddress) {
                        byte[] response = client.send(request, new TypedPredicate(4));
                        String macAddress;
                        // The labelled block lets a found address leave with break parse, skipping
                        // the null assignment at its end. That assignment is reached only when no
                        // frame yields an address.
                        parse: {
                            if (response != null) {
                                String text = new String(response, StandardCharsets.US_ASCII);
                                int offset = 0;
                                // the response is read in frames of 24 characters
                                while (true) {
                                    // The reply is split into 24-character frames, and a trailing
                                    // partial frame is ignored.
                                    int end = offset + 24;
                                    if (end > text.length()) {
                                        break;
                                    }
                                    String frame = text.substring(offset, end);
                                    // A matching frame starts with *SA and then MADR, and its
                                    // characters 7 to 18 hold 12 hex digits of the address.
                                    if (frame != null && frame.length() >= 19 && frame.charAt(0) == '*' && frame.charAt(1) == 'S' && frame.charAt(2) == 'A' && "MADR".equals(frame.substring(3, 7))) {
                                        String hex = frame.substring(7, 19);
                                        boolean valid = true;
                                        boolean allF = true;
                                        for (int index = 0; index < hex.length(); index++) {
                                            char charAt = hex.charAt(index);
                                            // A non-hex character rejects the frame. Digits in
                                            // either letter case are accepted, and the first
                                            // accepted frame wins.
                                            if ((charAt < '0' || charAt > '9') && (charAt < 'A' || charAt > 'F') && (charAt < 'a' || charAt > 'f')) {
                                                valid = false;
                                                break;
                                            }
                                            if (charAt != 'F' && charAt != 'f') {
                                                allF = false;
                                            }
                                        }
                                        // an address made only of F's is not a usable MAC address
                                        if (valid && !allF) {
                                            // Pairs of hex digits are joined with colons, so
                                            // 001A2B3C4D5E becomes 00:1A:2B:3C:4D:5E, 17
                                            // characters.
                                            StringBuilder formatted = new StringBuilder(17);
                                            for (int index = 0; index < hex.length(); index += 2) {
                                                if (formatted.length() > 0) {
                                                    formatted.append(':');
                                                }
                                                formatted.append(hex, index, Math.min(index + 2, hex.length()));
                                            }
                                            macAddress = formatted.toString();
                                        } else {
                                            macAddress = null;
                                        }
                                    } else {
                                        macAddress = null;
                                    }
                                    if (macAddress != null) {
                                        break parse;
                                    }
                                    offset = end;
                                }
                            }
                            macAddress = null;
                        }
                        if (macAddress != null) {
                            result.setText(macAddress);
                            result.success = true;
                        }
                    } else {
                        // For power requests, any non-empty reply counts as success. The reply's
                        // content is not checked.
                        result.success = client.send(request, new TypedPredicate(5)).length > 0;
                    }
                    if (!result.success) {
                        Log2.get("SonyCommand").error("execute: %s did not succeed", command.commandString);
                    }
                    return result;
                }
                throw new Exception("Not a Sony model");
            }
        }
    }
}
