// Stand-in for the installer's checked exception that stops an install.
package com.sterlingcommerce.woodstock.install.module_loader;

public class ServiceInstallException extends Exception {

	public ServiceInstallException(String message) {
		super(message);
	}

	public ServiceInstallException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceInstallException(Throwable cause) {
		super(cause);
	}
}
