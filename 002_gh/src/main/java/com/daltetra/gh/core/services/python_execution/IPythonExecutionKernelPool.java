/*
 * Contract for a pool of kernels that runs Python requests, either one at a time or as a sequence
 * checked step by step. It also reports pool state and can kill kernels or pending requests.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.util.function.Supplier;

public interface IPythonExecutionKernelPool {

	<REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP executePythonScript(Supplier<REQ> requestSupplier, Class<RESP> responseClazz) throws IOException;

	<REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP executePythonScriptsSequentially(
			Class<REQ> reqClazz,
			ExceptionUtils.ThrowingSupplier<REQ, IOException> requestSupplier,
			Class<RESP> responseClazz,
			ExceptionUtils.ThrowingConsumer<RequestResponseData<REQ, RESP>, IOException> checker,
			Object auditInfoParams
	) throws IOException;

	/**
	 * The flag selects a full dump of the pool state or a reduced one.
	 */
	KernelPool.PoolDump dump(boolean full);

	void killAllKernels(KernelPool.DeathReason reason);

	void killAllRequests();

	/**
	 * Pairs one request with its response, so the checker given to
	 * executePythonScriptsSequentially can inspect both after each run.
	 */
	public static record RequestResponseData<REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse>(REQ request, RESP response) {
		public REQ getRequest() { return request ; }
		public RESP getResponse() { return response; }
	}
}
