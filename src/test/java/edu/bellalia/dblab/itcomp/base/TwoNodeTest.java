package edu.bellalia.dblab.itcomp.base;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TwoNodeTest {

	@Test
	public void twoNodesServeEachOther() throws Exception {
		String host = System.getProperty("user.dir") + "/../shared/testhost.sh";
		String ns = "itc" + ProcessHandle.current().pid();
		assertEquals(0, new ProcessBuilder("bash", host, "up", ns, "10.77.0.1").inheritIO().start().waitFor());
		Process[] p = new Process[2];
		File[] out = new File[2];
		try {
			// Node 1 starts first, and the two starts are a second apart.
			for (int i = 1; i >= 0; i--) {
				out[i] = File.createTempFile("node" + i, ".out");
				out[i].deleteOnExit();
				p[i] = new ProcessBuilder("bash", host, "exec", ns, "java", "-cp", System.getProperty("java.class.path"),
						NodeMain.class.getName(), "" + i, "10.77.0.1:7001,10.77.0.1:7002").redirectErrorStream(true)
						.redirectOutput(out[i]).start();
				Thread.sleep(1000);
			}
			for (int i = 0; i < 2; i++) {
				// Each process gets 150 seconds, and its merged output appears in any failure
				// message.
				boolean ended = p[i].waitFor(150, TimeUnit.SECONDS);
				String o = new String(Files.readAllBytes(out[i].toPath()));
				assertTrue("node " + i + " hangs:\n" + o, ended);
				assertEquals(o, 0, p[i].exitValue());
				int b = (1 - i) * 250;
				// For node 0, b is 250, so the expected line is "R true 1260true
				// [1][1]true[257]true[] true0".
				String r = String.format("R true 1%dtrue [%d][%d]true[%d]true[] true0", b + 10, 1 - i, 1 - i, b + 7);
				assertTrue(o, o.contains(r));
			}
		} finally {
			// The processes are killed and the namespace is taken down even when an assertion
			// fails.
			for (Process q : p)
				if (q != null)
					q.destroyForcibly().waitFor();
			new ProcessBuilder("bash", host, "down", ns).inheritIO().start().waitFor();
		}
	}
}
