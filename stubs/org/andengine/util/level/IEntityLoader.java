package org.andengine.util.level;

import org.andengine.entity.IEntity;
import org.xml.sax.Attributes;

/**
 * Stand-in for AndEngine's IEntityLoader: called by {@link LevelLoader} for each element of the
 * name it is registered for. The entity it returns is not used here.
 */
public interface IEntityLoader {

	IEntity onLoadEntity(String pEntityName, Attributes pAttributes);
}
