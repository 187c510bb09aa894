/*
 * Starts a Python child process that serves requests over a ResponderKernelLink, then lets callers
 * send typed requests to it asynchronously. start wraps the launch in a progress state:
 * internalStart builds the command line and environment, starts the process and its output
 * tailers, runs a monitor thread, and blocks until the child connects back through the link. close
 * tears down the link and then kills the process, and isAlive needs both the link and the process
 * to still be up. An optional callback runs through the monitor thread once the process completes.
 */
package com.daltetra.gh.core.kernel;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.KernelErrorCodes;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;
import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.annotation.Nullable;

public class GHPythonKernel extends DSSKernelBase
{
	/**
	 * Owns the port and secret handed to the child on its command line, and the server socket the
	 * monitor may close during startup.
	 */
	private final ResponderKernelLink link = new ResponderKernelLink();
	private final String kernelTypeId;
	/**
	 * Run by the monitor thread's completion hook; when null, completion triggers nothing extra
	 * here.
	 */
	@Nullable private final Runnable afterProcessComplete;
	
	public GHPythonKernel(String id, String kernelTypeId, @Nullable Runnable afterProcessComplete) throws IOException
	{
		super(id);
		this.kernelTypeId = kernelTypeId;
		this.afterProcessComplete = afterProcessComplete;
	}
	
	public GHPythonKernel(String id, String kernelTypeId) throws IOException
	{
		this(id, kernelTypeId, null);
	}
	
	@Override
	public void start() throws CodedException, IOException, InterruptedException
	{
		try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing kernel", 1, FutureProgressState.StateUnit.NONE))
		{
			FutureProgress.updateState(0);
	 		internalStart();
	 		FutureProgress.updateState(1);
	 	} catch (Exception e)
		{
			// Any failure in internalStart, including one after the process is already running,
			// closes the link and kills the process before the error is rethrown as a kernel
			// failure.
			close();
			throw new CodedException(KernelErrorCodes.ERR_COMPUTE_KERNEL_FAILURE, "Local kernel failed to start", e);
		}
	}
	
	
	/** Closes the kernel. */
	@Override
	public void close() throws IOException
	{
		logger.info("Killing local kernel");
		
		try
		{
			// The link is closed first and a failure there is only logged, so the kill below is
			// still attempted.
			link.close();
		} catch (IOException e)
		{
			logger.error("Could not close Javalink", e);
		}
		
		try
		{
			if (!killed)
				killWithoutMercy(true);
		} catch (InterruptedException e)
		{
			// The interrupt flag is restored because close may only throw IOException, so the
			// interruption is wrapped rather than propagated.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while killing local kernel", e);
		}
	}
	

	public DKUtils.SmartLogTailBuilder getSmartLogTailBuilder() { return smartLogTailBuilder; }
	
	@Override
	public boolean isAlive()
	{
		// True only while the kernel has not been killed, the link reports itself alive and the
		// process has not finished.
		return !killed && link.isAlive() && !isFinished();
	}
	
	private void internalStart() throws Exception
	{
		// Start python subprocess
		List<String> args = Lists.newArrayList();

		// Setup python
		String pythonBin = getSetting("DKUPYTHONBIN");
		if (pythonBin == null)
			throw new Error("environment variable DKUPYTHONBIN not defined");
		// The binary path is made absolute before it goes on the command line.
		args.add(new File(pythonBin).getAbsolutePath());
		
		args.add("-m");
		args.add("govern.javalink.server");
		args.add(String.valueOf(link.getPort()));
		args.add(link.getSecret());

		ProcessBuilder pb = new ProcessBuilder(args);
		// Makes Python's standard streams use UTF-8 regardless of the locale.
		pb.environment().put("PYTHONIOENCODING", "UTF-8");
		// The child's data folder is the JVM's; port and module path may also come from system properties
		pb.environment().put("DIP_HOME", DKUApp.getBaseFolderF().getAbsolutePath());
		// ProcessBuilder's environment already starts as a copy of this JVM's environment, so this
		// loop only changes anything when a value is set as a system property alone.
		for (String name : List.of("DKU_GOVERNSERVER_PORT", "PYTHONPATH")) {
			if (getSetting(name) != null)
				pb.environment().put(name, getSetting(name));
		}
	
		this.process = new GHIsolableProcess(pb, DKUApp.getBaseFolderF());
		
		process.start();
		
		// Start logging    
	 	DKULogger pylogger = DKULogger.getLogger("gh.python-kernel.python-output." + this.kernelTypeId);
	 	// The same logger is passed for both tailer arguments, so both go to one logger named
	 	// after the kernel type.
	 	this.startStandardTailers(pylogger, pylogger);
	 	
	 	this.monitorThread = new KernelMonitorThread(this) {
			@Override
			protected void onAfterProcessComplete() {
				if (afterProcessComplete != null)
					afterProcessComplete.run();
			}
		};
		// The monitor holds the link's server socket only while the handshake below runs; the
		// finally clears it whether startup succeeds or fails.
		this.monitorThread.setCloseOnFailure(link.getServerSocket());
		try
		{
			this.monitorThread.start();
	 		
	 		link.waitForProcess();
	 		
	 		link.getBlockLink().getAsyncLink(); // just load the answerer if we are not IN the link
		} finally
		{
			this.monitorThread.setCloseOnFailure(null);
		}
	}
	
	/**
	 * Requires a completed start, since it goes through the link's async channel; the future
	 * completes with the response deserialized as clazz, unmapped.
	 */
	public <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> CompletableFuture<RESP> executeAsyncIO(REQ command, Class<RESP> clazz)
	{
		return link.getBlockLink().getAsyncLink().asyncSendRequest(command, clazz, Function.identity());
	}

	/** The environment variable, or the JVM system property of the same name when the variable is unset. */
	private static String getSetting(String name)
	{
		String value = System.getenv(name);
		return value != null ? value : System.getProperty(name);
	}

	private static final DKULogger logger = DKULogger.getLogger("gh.python-kernel");

}
