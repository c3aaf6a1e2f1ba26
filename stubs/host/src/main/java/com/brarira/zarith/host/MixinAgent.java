// Part of the host example that stands in for the game's launcher: a Java agent that bootstraps
// Mixin and MixinExtras and hands each loaded class's bytes to Mixin's transformer.
package com.brarira.zarith.host;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    /** Classes the transformer never sees: the JDK, the libraries Mixin runs on, and the host. */
    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/spongepowered/", "org/objectweb/asm/", "com/llamalad7/mixinextras/",
            "com/google/gson/", "com/google/common/", "org/slf4j/", "com/brarira/zarith/host/"};

    /** The loader whose metadata named the mixin configs applied. */
    static String loader;

    private MixinAgent() {}

    /**
     * The agent argument names the loader (fabric, the default, neoforge or forge) whose metadata in
     * the mod's resources lists the mixin configs; the system property zarith.side (SERVER, the
     * default, or CLIENT) picks the sided mixins.
     */
    public static void premain(String args, Instrumentation inst) throws Exception {
        loader = args == null || args.isBlank() ? "fabric" : args.strip();
        MixinBootstrap.init();
        String side = System.getProperty("zarith.side", "SERVER");
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.valueOf(side));
        for (String config : ModFiles.mixinConfigs(loader)) Mixins.addConfiguration(config);
        IMixinTransformer transformer = HostMixinService.factory.createTransformer();
        MixinExtrasBootstrap.init();
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || redefined != null) return null;
                for (String prefix : SKIP) if (name.startsWith(prefix)) return null;
                String dotted = name.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM drops what a transformer throws and loads the class untouched: print
                    // it, and hand back a broken class so that loading it fails where it is used.
                    System.err.println("[host] Mixin failed on " + dotted + ":");
                    t.printStackTrace();
                    return new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE};
                }
            }
        });
    }
}
