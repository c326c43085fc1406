/*
 * Static checks on a PeerUnit: whether it has a nonzero position, and whether its GPS child
 * reports itself enabled.
 */
package com.melraro.client;

import java.util.Map;
import java.util.Set;

public class TSNodeHelper {
	public static boolean isFixedPU(PeerUnit pu) {
		// Both coordinates must be nonzero, so lat 0.0 with lng 12.5 counts as not fixed.
		return pu.getLat() != 0.0 && pu.getLng() != 0.0;
	}

	public static boolean isGPSAvailable(PeerUnit pu) {
		boolean ret = false;
		synchronized (pu) {
			Set<Map.Entry<String, TSNode>> entry = pu.getChildrenSet();

			for (Map.Entry<String, TSNode> e : entry) {
				TSNode node = e.getValue();

				// The first GPS child met in the map's order decides the result; with none, false
				// is returned.
				if (node instanceof GPS) {
					ret = ((GPS) node).isEnable();
					break;
				}

			}
		}

		return ret;
	}
}
