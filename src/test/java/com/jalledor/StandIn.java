package com.jalledor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in scanner (stubs/scanner/ScannerStandIn.java) as its own process for a test. */
public class StandIn implements AutoCloseable {
	private final Process process;
	/** Every line the stand-in printed so far. */
	public final List<String> log = new ArrayList<>();

	/** Starts it bound to MyData.DEFAULT_IP with the given options and waits for its "ready" line. */
	public StandIn(String... options) throws Exception {
		this(new ArrayList<>(Arrays.asList("--bind", MyData.DEFAULT_IP, "--no-udp")), options);
	}

	/** Starts it with the given command words before "java" (e.g. the netns script's run) and options. */
	public StandIn(List<String> command, String... options) throws Exception {
		List<String> cmd = new ArrayList<>();
		// A list starting with "--" holds scanner options, not a command prefix; they go after the
		// source file.
		List<String> prefix = command.isEmpty() || command.get(0).startsWith("--") ? new ArrayList<>() : command;
		cmd.addAll(prefix);
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// Resolved against the working directory and run as a single source file.
		cmd.add(new File("stubs/scanner/ScannerStandIn.java").getAbsolutePath());
		if (prefix != command) cmd.addAll(command);
		cmd.addAll(Arrays.asList(options));
		// stderr merges into stdout, so errors reach the log too.
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					// notifyAll wakes any waitFor.
					synchronized (log) { log.add(line); log.notifyAll(); }
				}
			} catch (Exception ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		if (!waitFor("ready", 30000)) {
			close();
			throw new IllegalStateException("stand-in scanner did not start: " + log);
		}
	}

	/** Waits until a printed line contains the text. */
	public boolean waitFor(String text, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized (log) {
			while (true) {
				for (String line : log) if (line.contains(text)) return true;
				long left = end - System.currentTimeMillis();
				// A process that has exited ends the wait early, since no more lines can come.
				if (left <= 0 || !process.isAlive()) return false;
				log.wait(left);
			}
		}
	}

	/** Types a line on the stand-in's standard input (e.g. "wps"). */
	public void type(String line) throws Exception {
		OutputStream in = process.getOutputStream();
		in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		// Forces the kill if it has not exited within 5 s.
		if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
	}
}
