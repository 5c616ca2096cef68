/*
 * Starts and supervises the service process and keeps a cache of serial-port driver descriptions.
 * main finds connector.xml in the config folder, registers a shutdown hook, starts the scheduler,
 * and calls start. start loads ServiceParameters from the config, sets up the logger, starts the
 * HTTP server and an optional watcher on the config file, and begins a driver scan. main then
 * polls until the server stops, unless the shared restart flag is set while restart runs stop and
 * then start. The driversInfo cache is filled on Windows by WMIC queries and on Linux by bash
 * scripts that read /sys/class/tty.
 */
package ru.galtatra.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.threads.FileWatcher;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;

public class ServiceMain {
	public static final String Version = "2.0.16.6";

	public static final String MANUFACTURER = "Manufacturer";
	public static final String DRIVER_VERSION = "DriverVersion";
	public static final String FRIENDLY_NAME = "FriendlyName";

	/**
	 * This starts relative to the working directory. main may replace it with a case-insensitive
	 * match from the config folder, and resolveConfigFile may replace it with the Android path.
	 */
	private static File configFile = new File("connector.xml");

	/**
	 * This stays null until start runs, and each start replaces it.
	 */
	private static ServiceParameters parameters = null;
	private static Log logger = Log.getInstance();
	private static Scheduler scheduler;

	/**
	 * While this is true, main's wait loop keeps running even though stop has shut the server down
	 * during a restart.
	 */
	private static AtomicBoolean restart = new AtomicBoolean(false);

	private static FileWatcher fileWatcher;

	public static void main(String[] args) {

		// A --version argument anywhere in args prints the version and returns before any config,
		// hook or server work.
		for (String arg : args) {
			if (arg.equalsIgnoreCase("--version")) {
				version();
				logger.close();
				return;
			}
		}

		String configFolderName = Utils.getConfigFolder();
		System.out.println("Search " + configFile + " in " + Utils.getConfigFolder());
		if (configFolderName != null) {
			File configFolder = new File(configFolderName);
			try {
				// listFiles returns null when the folder is missing or is not a directory, and the
				// catch below reports that case. If several names match regardless of case, for
				// example Connector.XML and connector.xml, the last one listed wins.
				for (File fileEntry : configFolder.listFiles()) {
					if (fileEntry.getName().equalsIgnoreCase(configFile.getName())) {
						configFile = fileEntry;
						System.out.println(configFile + " exists!");
					}
				}
			} catch (NullPointerException nptrE) {
				System.out.println(configFolder + " doesn't exist!");
			}
		}

		// The hook is registered before start, so a JVM shutdown goes through stop. stop removes
		// the hook again.
		Runtime.getRuntime().addShutdownHook(hookThread);

		scheduler = Scheduler.startScheduler();
		start(args);
		ServiceHttpNanoServer server = ServiceHttpNanoServer.getInstance();
		if (server != null && server.isCancelled()) {
			stop(null);
		}

		// Keep the process alive while the server runs or is restarting
		while (!server.isStopped() || restart.get()) {
			try {
				Thread.sleep(1_000);
			} catch (InterruptedException e) {
				System.err.println(e.getMessage());
				stop(null);
			}
		}
	}

	// Falls back to the config folder on Android when the default file is missing
	private static File resolveConfigFile() {
		// If the file is found on neither path, the missing file is returned. loadConfig then
		// throws FileNotFoundException, which readConfig logs, and the parameters keep their
		// existing values.
		if (configFile != null && configFile.exists()) {
			return configFile;
		}
		if (Utils.getOSType() == Utils.OSType.ANDROID) {
			File androidConfig = new File(Utils.getConfigFolder(), "connector.xml");
			if (androidConfig.exists()) {
				configFile = androidConfig;
				return configFile;
			}
		}
		return configFile;
	}

	private static void readConfig(IParameters param) {
		readConfig(param, resolveConfigFile());
	}

	/**
	 * On an IOException the error is logged and param is left as it was, so start goes on with
	 * default values.
	 */
	private static void readConfig(IParameters param, File file) {
		try {
			Config config = loadConfig(file);
			param.fill(config.getParams());
		} catch (IOException e) {
			logger.e("Default config" + System.lineSeparator() + e.getMessage());
		}
	}

	private static Config loadConfig(File file) throws IOException {
		try (FileInputStream fis = new FileInputStream(file)) {
			return new Config(fis);
		}
	}

	public static ServiceParameters getParameters() {
		// Callers get a new ServiceParameters built from the current static instance, not the
		// field itself.
		return new ServiceParameters(parameters);
	}

	/**
	 * Returns true when the main config has a device section for terminalID. Otherwise it returns
	 * true when a per-terminal file exists, even if loading that file fails. For example, terminal
	 * T01 with /etc/app/connector.xml falls back to /etc/app/T01/connector.xml.
	 */
	public static boolean readConfig(IParameters param, String terminalID) {
		if (!Utils.isNullOrEmpty(terminalID)) {
			// strip non-printed symbols
			terminalID = terminalID.replaceAll("\\p{C}", "").trim();
			File activeConfig = resolveConfigFile();
			try {
				Config tempConfig = loadConfig(activeConfig);
				if (tempConfig != null) {
					Map<String, String> deviceParams = tempConfig.getDeviceParams(terminalID);	
					if (deviceParams != null) {
						param.fill(deviceParams);
						return true;
					}
				}
			} catch (Exception e) {
				// ignored: fall back to the per-terminal config folder
			}
			// getParentFile is null when the config path is a bare relative name, and then the
			// per-terminal fallback is skipped.
			File configFolder = activeConfig.getParentFile();
			if (configFolder != null) {
				File tempConfigFile = new File(configFolder, terminalID + File.separator + activeConfig.getName());
				if (tempConfigFile.exists()) {
					try {
						Config config = loadConfig(tempConfigFile);
						param.fill(config.getParams());
					} catch (IOException e) {
						logger.e("Default config" + System.lineSeparator() + e.getMessage());
					}
					return true;
				}
			}
		}

		return false;
	}

	public static void serviceStartServer(String args[]) throws Exception {
		// This blocks for as long as main's wait loop runs.
		main(args);
	}

	public static void serviceStopServer(String args[]) throws Exception {
		logger.e("serviceStopServer");
		stop(args);
	}

	private static void stop(String[] args) {
		// Deregister the shutdown hook; this fails while the JVM is already shutting down
		try {
			Runtime.getRuntime().removeShutdownHook(hookThread);
		} catch (IllegalStateException e) {
			// shutdown in progress
		}
		ServiceHttpNanoServer.getInstance();
		// The watcher is stopped and cleared so that a later start can create a fresh one.
		if (fileWatcher != null) {
			fileWatcher.stopThread();
			fileWatcher = null;
		}
		logger.e("ServiceHttpServer.stop");
		ServiceHttpNanoServer.stop();
		System.out.println("stop");

		logger.close();
	}

	/**
	 * The config is read again on each call, so restart picks up edits. Log settings are applied
	 * before the first log line. The server starts only if setConfig accepts the parameters.
	 */
	public static void start(String[] args) {
		if (args != null) {
			for (String arg : args) {
				System.out.println(arg + " ");
			}
			if (args.length > 0) {
				System.out.println();
			}
			System.out.println(ServiceMain.class.getName());
		}
		try {
			parameters = new ServiceParameters();

			readConfig(parameters);
			logger.setLogLevel(parameters.getLogType());
			logger.setLogPath(parameters.getLogPath());
			logger.setLogClearTime(parameters.getLogClearTime());
			
			logger.i("JVM version: " + System.getProperty("java.version"));
			
			ServiceHttpNanoServer.getInstance();
			if (ServiceHttpNanoServer.setConfig(parameters)) {
				ServiceHttpNanoServer.start(parameters);
			}
			// watch connector.xml for changes
			if (parameters.isConfigWatcher()) {
				fileWatcher = new FileWatcher(resolveConfigFile());
				fileWatcher.start();
				logger.v("Config file watcher");
			}


			// Passing null starts a background scan that fills driversInfo. On Windows this does
			// not wait for the scan to finish.
			getCOMPortDriverInfo(null);

		} catch (IllegalArgumentException e) {
			logger.e("logger exception", e);
		}
	}

	public static void restart(String[] args) {
		// The flag is set before stop, so main's loop cannot exit in the gap before start brings
		// the server back up. It is cleared only after start returns.
		restart.set(true);
		stop(args);
		Log.restart();
		start(args);
		restart.set(false);
	}

	public static void version() {
		System.out.println("Service version " + Version);
	}

	/**
	 * The old scheduler is cancelled before a new one starts, so at most one set by this method
	 * runs at a time.
	 */
	public static void updateScheduler() {
		if (scheduler != null) {
			scheduler.cancel();
		}
		scheduler = Scheduler.startScheduler();
	}

	private static Thread hookThread = new Thread() {
		@Override
		public void run() {
			Thread.currentThread().setName("shutdown-" + Thread.currentThread().getId());
			try {
				ServiceMain.stop(null);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
	};

	/**
	 * Keys are upper-case port names such as COM3 on Windows and lower-case device names such as
	 * ttyacm0 on Linux. The map is concurrent because background tasks write to it while callers
	 * read it.
	 */
	private static Map<String, String> driversInfo = new ConcurrentHashMap<>();

	/**
	 * Element 4 is the where filter. A single-port query replaces it in a copy, so this shared
	 * all-ports list is left unchanged.
	 */
	static final List<String> allCOMPorts = Arrays.asList("WMIC", "path", "Win32_PnPSignedDriver", "where", // Get info for all devices
		"\"FriendlyName like '%(COM%'\"",
		"get", DRIVER_VERSION + "," + MANUFACTURER + "," + FRIENDLY_NAME, "/value");

	/**
	 * Returns null when onOutput is null. Otherwise it runs WMIC on the common pool and reads its
	 * Key=Value lines into a record, emitting one entry whenever all three keys are present. For
	 * example, FriendlyName "USB Serial Port (COM7)", Manufacturer M and DriverVersion V give the
	 * entry COM7 → "M V".
	 */
	private static CompletableFuture<Void> runProcessAsync(ProcessBuilder pb,
			Consumer<Map<String, String>> onOutput) {
		if (onOutput != null) {
			return CompletableFuture.runAsync(() -> {
				try {
					Process process = pb.start();
					// WMIC waits for its standard input to close before it exits
					process.getOutputStream().close();

					try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("866")))) {
						String line;
						Map<String, String> driverInfoMap = new HashMap<>();
						while ((line = reader.readLine()) != null) {
							if (line.contains("=")) {
								String[] parts = line.split("=", 2);
								if (parts.length == 2) {
									driverInfoMap.put(parts[0].trim(), parts[1].trim());
								}
							}
							if (driverInfoMap.get(MANUFACTURER) != null && driverInfoMap.get(DRIVER_VERSION) != null
									&& driverInfoMap.get(FRIENDLY_NAME) != null) {
								String friendlyName = driverInfoMap.get(FRIENDLY_NAME);
								String searchString = "(COM";
								int start = friendlyName.indexOf(searchString) + searchString.length();
								int end = start;
								// The digits right after "(COM" are collected, so "(COM12)" gives
								// 12.
								while (end < friendlyName.length() && Character.isDigit(friendlyName.charAt(end))) {
									end++;
								}
								if (end > start) {
									String comPort = "COM" + friendlyName.substring(start, end);
									Map<String, String> map = new HashMap<>();
									map.put(comPort, driverInfoMap.get(MANUFACTURER) + " "
											+ driverInfoMap.get(DRIVER_VERSION)
									);
									logger.v("Found COM" + comPort + " - " + driverInfoMap.get(MANUFACTURER) + " "
											+ driverInfoMap.get(DRIVER_VERSION)
									);
									onOutput.accept(map);
								}
								// The record is cleared after each complete device, even when no
								// port number was parsed, so the next device's keys do not mix
								// with this one.
								driverInfoMap.clear();
							}
						}
						// read to the end first: a full pipe would keep the tool from exiting
						process.waitFor();
					} finally {
						// The process is destroyed even when reading fails.
						process.destroy();
					}

				} catch (Exception e) {
					logger.e("Process for get COM port driver info " + e.getMessage());
					onOutput.accept(null);
				}
			});
		}
		return null;
	}

	// *******************************
	// Get info for one or all com ports
	// *******************************
	public static String getCOMPortDriverInfo(String comPort) {

		String driverInfo = "";

		if (Utils.getOSType() == Utils.OSType.WINDOWS) {

			try {
				List<String> cmd;
				if (comPort == null) {
					cmd = allCOMPorts;
				} else {
					if (!comPort.matches("(?i)COM\\d+")) {
						return driverInfo;
					}
					// the cache keys are upper case, as the scan builds them
					comPort = comPort.toUpperCase();
					// cache find
					String info = driversInfo.get(comPort);
					if (info != null) {
						return info;
					}
					// find in windows
					cmd = new ArrayList<>(allCOMPorts);
					// This narrows the query to one device, for example FriendlyName like
					// '%(COM3)'.
					cmd.set(4, "\"FriendlyName like '%" + "(" + comPort + ")'\"");
				}

				ProcessBuilder pb = new ProcessBuilder(cmd);

				CompletableFuture<Void> process = runProcessAsync(pb, info -> {
					driversInfo.putAll(info);
				});

				if (process != null && comPort != null) {
					// The call blocks until the WMIC task finishes, so the cache read below sees
					// the new entry.
					process.get(); // wait for the lookup to finish
					String info = driversInfo.get(comPort);
					if (info != null) {
						driverInfo = info;
					}
				}
				
			} catch (Exception e) {
				logger.e("Get COM port driver info " + e.getMessage());
			}
		} else if (Utils.getOSType() == Utils.OSType.LINUX) {
			// On Linux a null port starts the full scan. A path such as /dev/ttyUSB0 is first
			// looked up in the cache and then queried directly.
			if (comPort == null) {
				startScanDriverInfo();
			} else {
				// cache find
				driverInfo = getDriver(comPort); 
				if(driverInfo.isEmpty()) {
					// find in linux
					driverInfo  = getDriverInfoForDeviceSync(comPort);
				}
			}
		}
		return driverInfo;
	}

	/**
	 * Each ttyUSB or ttyACM device that has a driver link prints a line such as ttyACM0:cdc_acm,
	 * which is stored as ttyacm0 → cdc_acm. All output is read before waitFor, so the 10-second
	 * limit only starts once stdout has closed.
	 */
	private static void startScanDriverInfo() {
		CompletableFuture.runAsync(() -> {
			Process[] processHolder = new Process[1]; 
			try {
				String command = "find /sys/class/tty -name \"ttyUSB*\" -o -name \"ttyACM*\" | " +
				"while read tty; do " +
				"  driver=$(basename $(readlink -f $tty/device/driver 2>/dev/null) 2>/dev/null); " +
				"  [ -n \"$driver\" ] && echo \"$(basename $tty):$driver\"; " +
				"done";

				// Run as a single command line
				processHolder[0] = new ProcessBuilder("/bin/bash", "-c", command).start();
				
				try(BufferedReader reader = new BufferedReader(
						new InputStreamReader(processHolder[0].getInputStream()))) {
							String line;
							while ((line = reader.readLine()) != null) {
								String[] parts = line.split(":", 2);
								if (parts.length == 2) {
									driversInfo.put(parts[0].trim().toLowerCase(), parts[1].trim());
								}
							}
				}
				logger.e("ServiceMain startScan driversInfo : " + driversInfo.toString());
				// Wait for completion with timeout
				boolean finished = processHolder[0].waitFor(10, TimeUnit.SECONDS);
				if (!finished) {
					logger.v("ServiceMain startScan scan process timeout");
					processHolder[0].destroy();
				}
				
			} catch (Exception e) {
				logger.e("ServiceMain startScan " + e.getMessage());
			} finally {
				if (processHolder[0] != null && processHolder[0].isAlive()) {
					processHolder[0].destroy();
				}
			}
		});
	}
	
	private static String getDriver(String port) {
		if(port == null) return "";
		
        logger.e("ServiceMain getDriver driversInfo : " + driversInfo.toString());
        logger.e("ServiceMain getDriver port : " + port);
        
		String info = port.toLowerCase(); 
		logger.v("ServiceMain getDriver info = " + info);
		
		// Only the last path segment is kept and lower-cased, so /dev/ttyUSB0 is looked up as
		// ttyusb0.
		int lastSlash = info.lastIndexOf('/');
	    if(lastSlash != -1) {
	    	info = info.substring(lastSlash + 1);
	    }	    
	    logger.e("ServiceMain getDriver key : " + info);
	    return driversInfo.getOrDefault(info, "");
	}

	public static String getDriverInfoForDeviceSync(String devicePath) {
		if (devicePath == null) {
			return "";
		}

		// For /dev/ttyACM0 this gives ttyACM0. A name with no slash is used whole, because
		// lastIndexOf returns -1.
		String deviceName = devicePath.substring(devicePath.lastIndexOf('/') + 1);

		try {
			String driverInfo = getDriverInfoForDevice(deviceName);

			if (driverInfo.isEmpty()) {
				return "";
			}

			// Update cache synchronously
			driversInfo.put(deviceName.toLowerCase(), driverInfo);
			logger.i("Updated driver for " + deviceName + " -> " + driverInfo);
			return driverInfo;

		} catch (Exception e) {
			logger.e("Error updating driver for " + deviceName, e);
			return "";
		}
	}

	/**
	 * This is the non-blocking form of getDriverInfoForDeviceSync. It returns at once and updates
	 * the cache only if a driver is found.
	 */
	public static void updateDriverInfoForDevice(String devicePath) {
		if (devicePath == null) {
			return;
		}
		String deviceName = devicePath.substring(devicePath.lastIndexOf('/') + 1);

		CompletableFuture.runAsync(() -> {
			try {
				String driverInfo = getDriverInfoForDevice(deviceName);
			if (!driverInfo.isEmpty()) {
				driversInfo.put(deviceName.toLowerCase(), driverInfo);
				logger.i("Updated driver for " + deviceName + " -> " + driverInfo);
			}
		} catch (Exception e) {
			logger.e("Error updating driver for " + deviceName, e);
		}
		});
	}

	/**
	 * The script tries the device's driver symlink, then the parent's, then udevadm. The first
	 * non-empty line of output is returned trimmed, and "" is returned when there is no output or
	 * on any error.
	 */
	private static String getDriverInfoForDevice(String deviceName) {
		Process process = null;

		try {
			// the device name (e.g. ttyACM0) is passed as $1, not spliced into the script
			process = new ProcessBuilder("/bin/bash", "-c",
				"find /sys/class/tty -name \"$1\" 2>/dev/null | while read tty; do " +
				"  if [ -L \"$tty/device/driver\" ]; then " +
				"    driver=$(basename $(readlink -f \"$tty/device/driver\") 2>/dev/null); " +
				"  elif [ -L \"$tty/device/../driver\" ]; then " +
				"    driver=$(basename $(readlink -f \"$tty/device/../driver\") 2>/dev/null); " +
				"  else " +
				"    driver=$(udevadm info -a -n \"$tty\" 2>/dev/null | grep -m1 DRIVER | cut -d= -f2 | tr -d '\"'); " +
				"  fi; " +
				"  [ -n \"$driver\" ] && echo \"$driver\"; " +
				"done", "bash", deviceName).start();

		try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(process.getInputStream()))) {

						String line = reader.readLine();
						if (line != null && !line.isEmpty()) {
							return line.trim();
						}
			}
				// Wait for completion
				process.waitFor(3, TimeUnit.SECONDS);

		} catch (Exception e) {
			logger.e("Error getting driver for " + deviceName, e);
		} finally {
			// A process that is still running after the read or the 3-second wait is killed here.
			if (process != null && process.isAlive()) {
				process.destroyForcibly();
			}
		}
	return "";
	}	
}
