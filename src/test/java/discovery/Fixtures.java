package discovery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.Random;

/** Small datasets and output capture shared by the tests. */
final class Fixtures {

    /** 36 rows of numeric a, b, c; the nominal class y is hi where a*b > 20. */
    static File productArff(File dir, String name) {
        Random r = new Random(11);
        StringBuilder sb = new StringBuilder("@relation prod\n@attribute a real\n@attribute b real\n@attribute c real\n@attribute y {lo,hi}\n@data\n");
        for (int i = 0; i < 36; i++) {
            int a = 1 + r.nextInt(9), b = 1 + r.nextInt(9), c = r.nextInt(5);
            sb.append(a + "," + b + "," + c + "," + (a * b > 20 ? "hi" : "lo") + "\n");
        }
        return write(dir, name, sb.toString());
    }

    /** 36 rows of numeric a, b, c; the numeric class y is a/b. */
    static File ratioArff(File dir, String name) {
        Random r = new Random(5);
        StringBuilder sb = new StringBuilder("@relation ratio\n@attribute a real\n@attribute b real\n@attribute c real\n@attribute y real\n@data\n");
        for (int i = 0; i < 36; i++) {
            int a = 1 + r.nextInt(9), b = 1 + r.nextInt(9), c = r.nextInt(5);
            sb.append(a + "," + b + "," + c + "," + ((double) a / b) + "\n");
        }
        return write(dir, name, sb.toString());
    }

    /** 36 rows of a ';'-joined vector v of four values and a number b; y is hi where v's first value beats its last. */
    static File vectorArff(File dir, String name) {
        Random r = new Random(2);
        StringBuilder sb = new StringBuilder("@relation vec\n@attribute v vector\n@attribute b real\n@attribute y {lo,hi}\n@data\n");
        for (int i = 0; i < 36; i++) {
            int[] v = { r.nextInt(6), r.nextInt(6), r.nextInt(6), r.nextInt(6) };
            sb.append(v[0] + ";" + v[1] + ";" + v[2] + ";" + v[3] + "," + r.nextInt(10) + "," + (v[0] > v[3] ? "hi" : "lo") + "\n");
        }
        return write(dir, name, sb.toString());
    }

    static File write(File dir, String name, String text) {
        File f = new File(dir, name);
        DiscoveryUtils.writeFile(f.getPath(), text);
        return f;
    }

    /** The arguments as the command line gives them, e.g. args("-approach", "FEADIS"). */
    static Map args(String... argv) {
        return DiscoveryUtils.parseArgs(argv);
    }

    /** Runs the job and returns what it printed. */
    static String printed(Runnable job) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private Fixtures() {
    }
}
