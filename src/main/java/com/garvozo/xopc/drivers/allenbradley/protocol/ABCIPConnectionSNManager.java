package com.garvozo.xopc.drivers.allenbradley.protocol;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.allenbradley.AbstractNodeDriver;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ABCIPConnectionSNManager {

	private static LoggerEx classLog = new LoggerEx(Logger.getLogger(ABCIPConnectionSNManager.class.getName()));
		
	private static Short lastConnectionSN = null;
	private static Short maxConnectionSN = null;

	private static Object lastConnectionSNLock = new Object();
	
	//This map holds the last SN assigned, per driver name.
	private static Map<String, Short> connectionSNMap = new HashMap<String, Short>();
	
	// SN is a unique value per OT connection. It is incremented every time a new connection is made.
	// A redundant backup gets its own range of SNs to use.
	public static short getNextConnectionSN(AbstractNodeDriver driver) {
		
		short nextConnectionSN = -1;
		
		synchronized(lastConnectionSNLock) {
			
			if (lastConnectionSN == null) {
				initConnectionSN(driver);
			}
		    
			nextConnectionSN = ++lastConnectionSN;
		    
			// Reaching the max, or going non-positive, restarts the range and returns its start: a
			// master yields 1 to 0x3FFD, then 0; a backup yields 0x4000 to 0x7FFE, then 0x3FFF.
			if (lastConnectionSN >= maxConnectionSN || lastConnectionSN <= 0) {
				initConnectionSN(driver);
				nextConnectionSN = lastConnectionSN;
			} 
		    
		    connectionSNMap.put(driver.getName(), nextConnectionSN);
		    
		}
			
		if (classLog.isDebugEnabled()) {
			classLog.debug(String.format("[%s] Generated connect SN: %d", driver.getName(), nextConnectionSN));
		}
		
		return nextConnectionSN;
	}

	private static void initConnectionSN(AbstractNodeDriver driver) {
					
		// The role is read only on first use and at each restart, so a role change takes effect at
		// the next restart.
		if (driver.getDriverContext().getGatewayContext().getRedundancyManager().isMaster()) {
			lastConnectionSN = 0;
			maxConnectionSN = 0x3FFE;
		} else {
			lastConnectionSN = 0x3FFF;
			maxConnectionSN = 0x7FFF;
		}
			
	}
	
	// The last SN used per device, needed in FWDCLOSE packets.
	public static short getLastConnectionSN(String deviceName) {
		
		synchronized(lastConnectionSNLock) {
		
			Short lastSN = connectionSNMap.get(deviceName);
			
			if (lastSN != null) {
				return lastSN;
			} else {
				// A name never given an SN gets 0.
				return 0;
			}
			
		}
	
	}
	
}
