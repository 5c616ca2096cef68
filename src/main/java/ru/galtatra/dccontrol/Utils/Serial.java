/*
 * Merges the caller's port names with the COM-prefixed serial ports jSSC reports, returning them
 * without duplicates in first-seen order.
 */
package ru.galtatra.dccontrol.Utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jssc.SerialPortList;

import ru.galtatra.util.logging.Log;

public class Serial {

	static private	Log	logger = Log.getInstance();

	public static List<String> searchCOMPortWindows(List<String> inList) {
		// Insertion order keeps the caller's entries first; the input entries are not trimmed or
		// upper-cased.
		Set<String>	result = new LinkedHashSet<String>();

		if (inList != null) {
			result.addAll(inList);
		}

		try {
			String[]	ports = SerialPortList.getPortNames();

			if (ports != null) {
				for (String item : ports) {
					if (item != null) {
						// For example, " com3 " becomes "COM3" and passes the prefix check.
						String name = item.trim().toUpperCase();

						if (name.startsWith("COM")) {
							result.add(name);
						}
					}
				}
			}
		} catch (Exception exc) {
			// If enumeration fails, the error is logged and the caller's entries are still
			// returned.
			logger.e("Ошибка поиска COM порта: " + exc.getMessage());
		}

		return new ArrayList<String>(result);
	}
}
