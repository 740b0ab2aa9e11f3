// Stand-in for the NeoForge loader's Mixin setup: a Java agent (Premain-Class of the stubs jar) that adds the mixin
// configs the mods' neoforge.mods.toml files name and applies them, through the Mixin library, to every class as it
// loads. Strict: a mixin that fails to apply is an error (see check()).
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.Config;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

public final class MixinAgent {
	private static final List<String> FAILURES = Collections.synchronizedList(new ArrayList<>());
	private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/objectweb/asm/",
			"org/spongepowered/", "com/llamalad7/mixinextras/", "standin/"};
	private static final List<IMixinConfig> CONFIGS = new ArrayList<>();
	private static boolean installed;

	private MixinAgent() {
	}

	public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
		// A @Mixin target that is missing (and not @Pseudo) is an error.
		System.setProperty("mixin.debug.strict.targets", "true");
		// The event bus logs through Log4j's API; without Log4j's core it logs to the console.
		System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
		MixinBootstrap.init();
		List<String> names = new ArrayList<>();
		for (ModFile file : ModFile.onClassPath()) names.addAll(file.mixinConfigs());
		names.forEach(Mixins::addConfiguration);
		for (Config config : Mixins.getConfigs()) {
			names.remove(config.getName());
			CONFIGS.add(config.getConfig());
			strict(config.getConfig());
		}
		if (!names.isEmpty()) throw new IllegalStateException("Mixin configs not found or invalid: " + names);
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		MixinExtrasBootstrap.init();
		instrumentation.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
				if (loader == null || name == null || redefined != null) return null;
				for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
				try {
					String className = name.replace('/', '.');
					return MixinHostService.transformer.transformClassBytes(className, className, bytes);
				} catch (Throwable failure) {
					// The JVM drops what a transformer throws: keep it for check().
					Throwable cause = failure;
					while (cause.getCause() != null) cause = cause.getCause();
					FAILURES.add(name + ": " + cause);
					failure.printStackTrace();
					return null;
				}
			}
		});
		installed = true;
	}

	/**
	 * Makes the config required (any mixin error is fatal) and its injectors without their own {@code require} must
	 * hit their target, as if the config said defaultRequire 1: in the stand-in, an injector that finds nothing is a
	 * hook the stand-in lacks. An explicit {@code require = 0} stays optional.
	 */
	private static void strict(IMixinConfig config) throws ReflectiveOperationException {
		Field required = config.getClass().getDeclaredField("required");
		required.setAccessible(true);
		// The NeoForge loader keeps each config's own required flag, so a mixin in a config not
		// marked required that fails to apply is only logged there; here every config is forced
		// required, so such a failure is fatal.
		required.setBoolean(config, true);
		Field optionsField = config.getClass().getDeclaredField("injectorOptions");
		optionsField.setAccessible(true);
		Object options = optionsField.get(config);
		Field require = options.getClass().getDeclaredField("defaultRequireValue");
		require.setAccessible(true);
		if (require.getInt(options) == 0) require.setInt(options, 1);
	}

	/**
	 * Loads every class the mixin configs target (those on the class path: a {@code @Pseudo} target may be absent),
	 * so each mixin is applied now, and throws if any mixin failed to apply or the agent is not running.
	 */
	public static void check() {
		if (!installed) throw new IllegalStateException("Mixins are not applied: start the JVM with -javaagent:<stubs jar>");
		ClassLoader loader = MixinAgent.class.getClassLoader();
		try {
			// Any class through the transformer makes Mixin select its configs, which fills their targets.
			Class.forName("net.neoforged.fml.loading.FMLEnvironment", false, loader);
		} catch (ClassNotFoundException failure) {
			throw new IllegalStateException(failure);
		}
		for (IMixinConfig config : CONFIGS) {
			for (String target : config.getTargets()) {
				if (loader.getResource(target.replace('.', '/') + ".class") == null) continue;
				try {
					Class.forName(target, false, loader);
				} catch (Throwable failure) {
					FAILURES.add(target + ": " + failure);
				}
			}
		}
		if (!FAILURES.isEmpty()) throw new IllegalStateException("Mixins failed to apply:\n" + String.join("\n", FAILURES));
	}
}
