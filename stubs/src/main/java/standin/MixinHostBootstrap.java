// Stand-in for the NeoForge loader's Mixin bootstrap service: names the host's Mixin service.
package standin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class MixinHostBootstrap implements IMixinServiceBootstrap {
	@Override
	public String getName() {
		return "Stand-in host";
	}

	@Override
	public String getServiceClassName() {
		return "standin.MixinHostService";
	}

	@Override
	public void bootstrap() {
	}
}
