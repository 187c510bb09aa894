/*
 * Owns one Python kernel under an id built from the kernel type and a random suffix. init starts
 * the kernel lazily, and only once; close shuts it down.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.gh.core.kernel.GHPythonKernel;

import java.io.IOException;

public class GovernPythonExecutionClient {

	private final String kernelId;
	private final String kernelTypeId;
	private GHPythonKernel kernel;

	public GovernPythonExecutionClient(String kernelTypeId) {
		// For type "t", the id is "python-execution.t." plus a random key, so two clients of the
		// same type get distinct ids.
		this.kernelId = "python-execution." + kernelTypeId + "." + SecretKeyGenerator.generateSmall();
		this.kernelTypeId = kernelTypeId;
	}

	public void init() throws Exception {
		if (kernel != null) {
			return;
		}

		kernel = new GHPythonKernel(kernelId, kernelTypeId);
		kernel.start();
	}

	public String getKernelId() {
		return kernelId;
	}

	public GHPythonKernel getKernel() {
		return kernel;
	}

	/**
	 * init must have run first, because the kernel stays null until then.
	 */
	public void close() throws IOException {
		kernel.close();
	}
}
