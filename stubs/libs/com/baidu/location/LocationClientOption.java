// Stand-in for the Baidu location SDK (com.baidu.location): the client's options. Only the scan
// span changes what the stand-in client does; the others describe a real device's provider.
package com.baidu.location;

public class LocationClientOption {

	int scanSpan;

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setServiceName(String serviceName) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setPriority(int priority) {
	}

	public void disableCache(boolean disable) {
	}
}
