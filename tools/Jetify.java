// Build step: rewrites an AAR built on the old Android support library (android.support.*) to
// androidx, as Gradle's Jetifier does, using the served jetifier-processor. Run by Maven through
// aapt.sh: java -cp <jetifier classpath> tools/Jetify.java <in.aar> <out.aar>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

public class Jetify {
    public static void main(String[] args) {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, false, true, false, null);
        // One input AAR maps to one output file. With fewer than two arguments this throws
        // ArrayIndexOutOfBoundsException before anything is written.
        processor.transform2(Collections.singleton(new FileMapping(new File(args[0]), new File(args[1]))), true, false);
    }
}
