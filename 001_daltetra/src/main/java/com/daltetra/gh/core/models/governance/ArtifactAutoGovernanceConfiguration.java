/*
 * Abstract, polymorphic base for per-artifact auto-governance settings, serialized with a type tag
 * that PolyJSON maps to one of three subclasses. It also exposes the artifact id for logging.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Collections;
import java.util.Map;

@PolyJSON({
		// Each subclass's TYPE constant is the tag written to and read from JSON.
		@Mapping(value = ProjectAutoGovernanceConfiguration.class, type = ProjectAutoGovernanceConfiguration.TYPE),
		@Mapping(value = ModelAutoGovernanceConfiguration.class, type = ModelAutoGovernanceConfiguration.TYPE),
		@Mapping(value = InstanceAutoGovernanceConfiguration.class, type = InstanceAutoGovernanceConfiguration.TYPE),
})
@UIModel
public abstract class ArtifactAutoGovernanceConfiguration implements LoggableAPIResource {
	@UINullable
	public String artifactId;

	@Override
	public Map<String, Object> getLoggableIdentifiers() {
		// Single immutable entry; artifactId may be null and is still logged under "id".
		return Collections.singletonMap("id", artifactId);
	}

}
