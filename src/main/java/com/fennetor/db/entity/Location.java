/*
 * Maps the location table to a JPA entity in which each location refers to its parent through the
 * parent's guid, so locations form chains that end at a location that is its own parent. The list
 * and array constructors build a chain from a list of names, and getLocationList walks a chain
 * back up to its root. Every field read and write goes through the static pc accessors, which
 * touch the field directly when no OpenJPA StateManager is attached and otherwise report the
 * access or change to that manager. Local field indices 0 to 4 follow the order of pcFieldNames
 * and must agree across the accessor, replace, provide and copy methods.
 */
package com.fennetor.db.entity;

import com.fennetor.utils.Helper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.IntId;
import org.apache.openjpa.util.InternalException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persistent class for the location database table.
 *
 */
@Entity()
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"guid" }))
@XmlRootElement()
@NamedQueries({ @NamedQuery(name = "Location.findAll", query = "SELECT l FROM Location l"),
		@NamedQuery(name = "Location.findById", query = "SELECT l FROM Location l WHERE l.id = :id"),
		@NamedQuery(name = "Location.findByName", query = "SELECT l FROM Location l WHERE l.name = :name"),
		@NamedQuery(name = "Location.findByGuid", query = "SELECT l FROM Location l WHERE l.guid = :guid")
})
public class Location extends JpaEntity implements PersistenceCapable {
	// Used only by getLocationList, to log each location it adds to the chain.
	final private static Logger LOG = LoggerFactory.getLogger(Location.class);
	private static final long serialVersionUID = 1L;
	
	// Generated primary key. equals and hashCode are based on it, and pcCopyKeyFieldsFromObjectId
	// fills it from an IntId.
	@Id
	@GeneratedValue()
	private Integer id;
	// Always stored after Helper.getNormalisedString, whether it is set by a constructor or by
	// setName.
	@Basic(optional = false)
	@Column(nullable = false, length = 255)
	private String name;
	// Unique, by the table constraint, and it is the column the parentguid join points at, so a
	// parent must have its guid set before the child is valid.
	@Basic(optional = false)
	@Column(nullable = false)
	private Integer guid;
	// Joined on the parent's guid, not its id. CascadeType.ALL carries persist, merge and remove
	// up the whole parent chain.
	@JoinColumn(name = "parentguid", referencedColumnName = "guid", nullable = false)
	@ManyToOne(optional = false, cascade = {CascadeType.ALL})
	private Location parentguid;
	
	// Inverse side of parentguid, so it holds the children. getLocationList does not read it; only
	// setLocationList, merge and the pc methods do.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "parentguid")
	private List<Location> locationList;

	// Required by JPA, and used by pcNewInstance and by the prototype registered in the static
	// block.
	public Location() {
	}

	public Location(Integer id) {
		this.id = id;
	}

	// The array is the name chain from this location upwards: names[0] becomes this name, and
	// names[1..] recursively builds the parent. The last element becomes a location that is its own
	// parent. For {"a","b","c"} that gives a -> b -> c, with c -> c. An empty array throws at
	// names[0]. The guid is the hash of the whole remaining chain, so the same name under different
	// parents can get different guids.
	public Location(Integer id, String[] names) {
		this.id = id;
		this.name = Helper.getNormalisedString(names[0]);
		this.setGuid(Integer.valueOf(Helper.getHash(names)));
		this.setParentguid((names.length>1)?new Location(null, Arrays.asList(names).subList(1,names.length)):this);
	}

	// The recursive parent step of the array constructor passes a sublist, so it comes back
	// through here. An empty list fails the same way an empty array does.
	public Location(Integer id, List<String> names) {
		this(id, names.toArray(new String[0]));
	}

	// Takes the guid as given, without hashing, and leaves the parent null, so isValid is false
	// until setParentguid is called.
	public Location(Integer id, String name, int guid) {
		this.id = id;
		this.name = Helper.getNormalisedString(name);
		this.guid = guid;
	}

	@Override
	public Integer getId() {
		return pcGetid(this);
	}

	@Override
	public void setId(Integer id) {
		pcSetid(this, id);
	}

	// Normalises on read as well, so a name loaded from a row that was never normalised still
	// comes back normalised.
	public String getName() {
		return Helper.getNormalisedString(pcGetname(this));
	}

	public void setName(String name) {
		pcSetname(this, Helper.getNormalisedString(name));
	}

	public Integer getGuid() {
		return pcGetguid(this);
	}

	public void setGuid(Integer guid) {
		pcSetguid(this, guid);
	}

	@XmlTransient()
	public List<Location> getLocationList() {
		// The list is built on each call, apart from the mapped locationList field (the children of
		// a stored location), and holds this location followed by its ancestors up to the root. The
		// parent chain must end in a location that equals its own parent, or the walk fails on a
		// null parent.
		//BUG:CHECK parentguid if null but guid not, also if recursive
		List<Location> locationList = new ArrayList<Location>();
		Location ref = this;
		// Trace for a -> b -> c with c -> c, where a, b and c compare unequal: a is added and ref
		// becomes b; b is not its own parent, so b is added and ref becomes c; c equals its
		// parent, so the loop stops with [a, b].
		do {
			locationList.add(ref);
			LOG.info(String.format("###added : %s guid: %s", ref.getName(), ref.getGuid()));
			ref = ref.getParentguid();
		} while (!ref.equals(ref.getParentguid()));
		// The loop stops on the root without adding it, so the root is appended here. When this
		// location is itself the root, it was already added and the list stays [c].
		if (!locationList.isEmpty() && !locationList.get(locationList.size() - 1).equals(ref)) {
			locationList.add(ref);
			LOG.info(String.format("###added : %s guid: %s", ref.getName(), ref.getGuid()));
		}
		return locationList;
	}

	// Sets the mapped children field, which getLocationList never reads.
	public void setLocationList(List<Location> locationList) {
		pcSetlocationList(this, locationList);
	}

	public Location getParentguid() {
		return pcGetparentguid(this);
	}

	public void setParentguid(Location parentguid) {
		pcSetparentguid(this, parentguid);
	}

	@Override
	public int hashCode() {
		// Only the id counts, so every unsaved location hashes to 0. This fits equals, which lets
		// two null ids pass its first test.
		int hash = 0;
		hash += (pcGetid(this) != null) ? pcGetid(this).hashCode() : 0;
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Location)) {
			return false;
		}
		Location other = (Location) object;
		// Rejects the pair unless both ids are null or both are equal and non-null.
		if ((pcGetid(this) != null || pcGetid(other) != null) && (pcGetid(this) == null || !pcGetid(this).equals(pcGetid(other)))) {
			return false;
		}
		// The guids must match as well. When both locations have parents, the parents' guids must
		// also match, so equal guids with parent guids 7 and 8 compare unequal. If either parent
		// is null, the guid alone decides.
		if (Objects.equals(pcGetguid(this), pcGetguid(other)) && (pcGetparentguid(this) == null || pcGetparentguid(other) == null || Objects.equals(getParentguid().getGuid(), pcGetguid(other.getParentguid())))) {
			return true;
		} else {
			return false;
		}
	}

	// Takes identity from entity only while this has no id and isValid(entity) holds. The guid is
	// overwritten when entity has one, while the parent and children only fill gaps and the name
	// is never copied. A null entity, or a location that already has an id, is returned unchanged.
	public Location merge(Location entity) {
		if (entity == null) {
			return this;
		}

		if (pcGetid(this) == null && isValid(entity)) {
			pcSetid(this, pcGetid(entity));
			if (pcGetguid(entity) != null) {
				pcSetguid(this, pcGetguid(entity));
			}
			if (pcGetparentguid(this) == null && pcGetparentguid(entity) != null) {
				pcSetparentguid(this, pcGetparentguid(entity));
			}
			if (pcGetlocationList(this) == null && pcGetlocationList(entity) != null) {
				pcSetlocationList(this, pcGetlocationList(entity));
			}
		}
		return this;
	}

	// Ignores the value, since Location keeps no last-updated field.
	@Override
	public void setLastUpdated(Date lastUpdated) {
	}

	@Override
	@XmlTransient()
	public boolean isValid() {
		// Needs the parent's guid as well as its own, because the non-null parentguid join column
		// refers to that guid.
		return (this.getGuid() != null && this.getParentguid() != null && this.getParentguid().getGuid() != null);
	}

	@Override
	@XmlTransient()
	public String getInvalidDetails() {
		// Adds one line for each check that isValid fails, in the same order, so a valid location
		// gives an empty string. Only null values reach the appends, so a location with no parent
		// yields "ParentGuid: null\n".
		StringBuilder sb = new StringBuilder();
		if (this.getGuid() == null) {
			sb.append("Guid: "); sb.append(this.getGuid()); sb.append("\n");
		}
		if (this.getParentguid() == null) {
			sb.append("ParentGuid: "); sb.append(this.getParentguid()); sb.append("\n");
		} else if (this.getParentguid().getGuid() == null) {
			sb.append("ParentGuid.Guid: "); sb.append(this.getParentguid().getGuid()); sb.append("\n");
		}
		return sb.toString();
	}

	public String toString(boolean isDetail) {
		// Recurses up the chain and stops at a root that equals its own parent, or at the first
		// invalid location. For a -> b -> c with c -> c, the short form gives "a, b, c, ". The
		// detail form also prints the parent through %s, which calls the parent's short toString.
		return isDetail ? String.format("%s:%s:%s:%s, %s", this.getId(), this.getGuid(), this.getParentguid(), this.getName(), this.isValid() && !(this.getParentguid().equals(this)) ?
				this.getParentguid().toString(isDetail) : "") : String.format("%s, %s", this.getName(), this.isValid() && !(this.getParentguid().equals(this)) ? this.getParentguid().toString(isDetail) : "");
	}

	@Override
	public String toString() {
		return toString(false);
	}

	public int pcGetEnhancementContractVersion()
	{
		// Tells OpenJPA which PersistenceCapable contract this class implements.
		return 2;
	}
	// Turns the checked ClassNotFoundException into NoClassDefFoundError, so it can be called from
	// static field initialisers.
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	// Resets only the five managed fields; the state manager and detached state are left as they
	// are.
	protected void pcClearFields() {
		this.guid = null;
		this.id = null;
		this.locationList = null;
		this.name = null;
		this.parentguid = null;
	}
	// OpenJPA calls this on the prototype registered in the static block. The oid must be an
	// IntId, otherwise the cast in pcCopyKeyFieldsFromObjectId throws.
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clearFields) {
		Location location = new Location();
		if (clearFields)
			location.pcClearFields();
		location.pcStateManager = stateManager;
		location.pcCopyKeyFieldsFromObjectId(oid);
		return location;
	}
	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		Location location = new Location();
		if (clearFields)
			location.pcClearFields();
		location.pcStateManager = stateManager;
		return location;
	}
	protected static int pcGetManagedFieldCount() {
		// Matches the length of pcFieldNames. An absolute field index is pcInheritedFieldCount
		// plus a local index from 0 to 4.
		return 5;
	}
	public void pcReplaceField(int fieldIndex) {
		// pcInheritedFieldCount is never assigned in this class, so it stays 0 and absolute and
		// local indices are the same. Any index outside 0 to 4 throws IllegalArgumentException.
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
			case 0: {
				this.guid = ((Integer) this.pcStateManager.replaceObjectField(this, fieldIndex));
				return;
			}
			case 1: {
				this.id = ((Integer) this.pcStateManager.replaceObjectField(this, fieldIndex));
				return;
			}
			case 2: {
				this.locationList = ((List) this.pcStateManager.replaceObjectField(this, fieldIndex));
				return;
			}
			case 3: {
				this.name = this.pcStateManager.replaceStringField(this, fieldIndex);
				return;
			}
			case 4: {
				this.parentguid = ((Location) this.pcStateManager.replaceObjectField(this, fieldIndex));
				return;
			}
		}
		throw new IllegalArgumentException();
	}
	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++)
			pcReplaceField(fieldIndices[i]);
	}
	// Opposite direction to pcReplaceField: hands the current field value to the state manager
	// instead of taking a new one from it.
	public void pcProvideField(int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
			case 0: {
				this.pcStateManager.providedObjectField(this, fieldIndex, this.guid);
				return;
			}
			case 1: {
				this.pcStateManager.providedObjectField(this, fieldIndex, this.id);
				return;
			}
			case 2: {
				this.pcStateManager.providedObjectField(this, fieldIndex, this.locationList);
				return;
			}
			case 3: {
				this.pcStateManager.providedStringField(this, fieldIndex, this.name);
				return;
			}
			case 4: {
				this.pcStateManager.providedObjectField(this, fieldIndex, this.parentguid);
				return;
			}
		}
		throw new IllegalArgumentException();
	}
	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++)
			pcProvideField(fieldIndices[i]);
	}
	// Copies the raw field from source without notifying any state manager.
	protected void pcCopyField(Location source, int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
			case 0: {
				this.guid = source.guid;
				return;
			}
			case 1: {
				this.id = source.id;
				return;
			}
			case 2: {
				this.locationList = source.locationList;
				return;
			}
			case 3: {
				this.name = source.name;
				return;
			}
			case 4: {
				this.parentguid = source.parentguid;
				return;
			}
		}
		throw new IllegalArgumentException();
	}
	// Both instances must share one state manager. The mismatch is checked before null, so a null
	// manager on only one side gives IllegalArgumentException, while a null manager on both sides
	// gives IllegalStateException.
	public void pcCopyFields(Object sourceObject, int[] fieldIndices) {
		Location source = (Location) sourceObject;
		if (source.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fieldIndices.length; i++)
			pcCopyField(source, fieldIndices[i]);
	}
	// This and the state queries that follow return null or false when no state manager is
	// attached; otherwise they delegate to it.
	public Object pcGetGenericContext() {
		if (this.pcStateManager == null)
			return null;
		return this.pcStateManager.getGenericContext();
	}
	public Object pcFetchObjectId() {
		if (this.pcStateManager == null)
			return null;
		return this.pcStateManager.fetchObjectId();
	}
	public boolean pcIsDeleted() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isDeleted();
	}
	public boolean pcIsDirty() {
		if (this.pcStateManager == null)
			return false;
		StateManager stateManager = this.pcStateManager;		
		// RedefinitionHelper.dirtyCheck runs on the manager before it is asked for isDirty.
		RedefinitionHelper.dirtyCheck(stateManager);
		return stateManager.isDirty();
	}
	public boolean pcIsNew() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isNew();
	}
	public boolean pcIsPersistent() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isPersistent();
	}
	public boolean pcIsTransactional() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isTransactional();
	}
	public boolean pcSerializing() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.serializing();
	}
	public void pcDirty(String fieldName) {
		if (this.pcStateManager == null)
			return;
		this.pcStateManager.dirty(fieldName);
	}
	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}
	public Object pcGetVersion() {
		if (this.pcStateManager == null)
			return null;
		return this.pcStateManager.getVersion();
	}
	// The first manager is stored as given. After that, the current manager decides what replaces
	// it through replaceStateManager.
	public synchronized void pcReplaceStateManager(StateManager stateManager)
			throws SecurityException {
		if (this.pcStateManager == null) {
			this.pcStateManager = stateManager;
			return;
		}
		this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
	}
	// Both key-to-oid copies throw InternalException; object ids are built by
	// pcNewObjectIdInstance instead.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
			Object oid) {
		throw new InternalException();
	}
	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
			Object oid) {
		IntId intId = (IntId)oid;
		// Index 1 is id in pcFieldNames, the only key field.
		consumer.storeObjectField(1 + pcInheritedFieldCount,
				new Integer(intId.getId()));
	}
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		IntId intId = (IntId)oid;
		this.id = new Integer(intId.getId());
	}
	public Object pcNewObjectIdInstance(Object key) {
		// Caches the Location class in locationClass on first use. The key must be a String,
		// because of the cast.
		Class type;
		if (locationClass != null)
			type = locationClass;
		else
			locationClass = (type = loadClass("com.fennetor.db.entity.Location"));
		return new IntId(type, (String)key);
	}
	public Object pcNewObjectIdInstance() {
		Class type;
		if (locationClass != null)
			type = locationClass;
		else
			locationClass = (type = loadClass("com.fennetor.db.entity.Location"));
		return new IntId(type, this.id);
	}
	private static final Integer pcGetguid(Location location) {
		// When the instance is managed, accessingField lets the state manager load the field
		// before it is read. The other pc getters follow the same pattern.
		if (location.pcStateManager == null)
			return location.guid;
		int i = pcInheritedFieldCount + 0;
		location.pcStateManager.accessingField(i);
		return location.guid;
	}
	private static final void pcSetguid(Location location,
			Integer guid) {
		// When the instance is managed, the old and new values go to settingObjectField, so the
		// manager records the change and assigns the field itself. The other pc setters follow the
		// same pattern.
		if (location.pcStateManager == null) {
			location.guid = guid;
			return;
		}
		location.pcStateManager.settingObjectField(location,
				pcInheritedFieldCount + 0, location.guid, guid, 0);
	}
	private static final Integer pcGetid(Location location) {
		if (location.pcStateManager == null)
			return location.id;
		int i = pcInheritedFieldCount + 1;
		location.pcStateManager.accessingField(i);
		return location.id;
	}
	private static final void pcSetid(Location location, Integer id) {
		if (location.pcStateManager == null) {
			location.id = id;
			return;
		}
		location.pcStateManager.settingObjectField(location, pcInheritedFieldCount + 1, location.id, id, 0);
	}
	private static final List pcGetlocationList(Location location) {
		if (location.pcStateManager == null)
			return location.locationList;
		int i = pcInheritedFieldCount + 2;
		location.pcStateManager.accessingField(i);
		return location.locationList;
	}
	private static final void pcSetlocationList(Location location,
			List locationList) {
		if (location.pcStateManager == null) {
			location.locationList = locationList;
			return;
		}
		location.pcStateManager.settingObjectField(location,
				pcInheritedFieldCount + 2, location.locationList,
				locationList, 0);
	}
	private static final String pcGetname(Location location) {
		if (location.pcStateManager == null)
			return location.name;
		int i = pcInheritedFieldCount + 3;
		location.pcStateManager.accessingField(i);
		return location.name;
	}
	private static final void pcSetname(Location location, String name) {
		if (location.pcStateManager == null) {
			location.name = name;
			return;
		}
		location.pcStateManager.settingStringField(location,
				pcInheritedFieldCount + 3, location.name, name, 0);
	}
	private static final Location pcGetparentguid(Location location) {
		if (location.pcStateManager == null)
			return location.parentguid;
		int i = pcInheritedFieldCount + 4;
		location.pcStateManager.accessingField(i);
		return location.parentguid;
	}
	private static final void pcSetparentguid(Location location,
			Location parentguid) {
		if (location.pcStateManager == null) {
			location.parentguid = parentguid;
			return;
		}
		location.pcStateManager.settingObjectField(location,
				pcInheritedFieldCount + 4, location.parentguid,
				parentguid, 0);
	}
	public Boolean pcIsDetached() {
		// Unmanaged checks, in order: a detached state other than DESERIALIZED means detached, and
		// a set id means detached. Otherwise the answer is null, since pcisDetachedStateDefinitive
		// is false, so new Location(5) gives TRUE and new Location() gives null.
		if (this.pcStateManager != null) {
			if (this.pcStateManager.isDetached())
				return Boolean.TRUE;
			return Boolean.FALSE;
		}
		if ((pcGetDetachedState() != null)
				&& (pcGetDetachedState() != DESERIALIZED))
			return Boolean.TRUE;
		if (this.id != null)
			return Boolean.TRUE;
		if (!pcisDetachedStateDefinitive())
			return null;
		if (pcGetDetachedState() == null)
			return Boolean.FALSE;
		return null;
	}
	private boolean pcisDetachedStateDefinitive() {
		return false;
	}
	// Transient, so it is not serialised; readObject sets it instead.
	private transient Object pcDetachedState;
	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}
	public void pcSetDetachedState(Object detachedState) {
		this.pcDetachedState = detachedState;
	}
	private void writeObject(ObjectOutputStream out)
			throws IOException {
		// Reads the serializing flag before writing, then clears the detached state only when the
		// manager reported that it was serializing.
		boolean serializing = pcSerializing();
		out.defaultWriteObject();
		if (serializing)
			pcSetDetachedState(null);
	}
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// Set before the fields are read, so a deserialised instance is not reported as detached
		// from this marker alone; pcIsDetached falls through to the id check.
		pcSetDetachedState(DESERIALIZED);
		in.defaultReadObject();
	}
	// Transient and null while unmanaged. Every pc accessor branches on it.
	protected transient StateManager pcStateManager;
	private static int pcInheritedFieldCount;
	// Filled on first use by loadClass and shared by pcFieldTypes, pcNewObjectIdInstance and the
	// registration.
	static Class integerClass;
	static Class listClass;
	static Class stringClass;
	static Class locationClass;
	// The position of each name here is the local index used by every switch and every pc
	// accessor.
	private static String[] pcFieldNames = { "guid", "id", "locationList",
		"name", "parentguid" };
	// Parallel to pcFieldNames, one type per field in the same order.
	private static Class[] pcFieldTypes = { (integerClass != null ? integerClass
			: (integerClass = loadClass("java.lang.Integer"))),
			(integerClass != null ? integerClass
					: (integerClass = loadClass("java.lang.Integer"))),
					(listClass != null ? listClass
							: (listClass = loadClass("java.util.List"))),
							(stringClass != null ? stringClass
									: (stringClass = loadClass("java.lang.String"))),
									(locationClass != null ? locationClass
											: (locationClass = loadClass("com.fennetor.db.entity.Location"))) };
	// One flag per field, in the same order as pcFieldNames.
	private static byte[] pcFieldFlags = { 26, 26, 5, 26, 26 };
	// Never assigned, so null is registered as the persistent superclass.
	private static Class pcPCSuperclass;
	static {
		// Runs when the class loads and registers the field metadata, together with a prototype
		// from the no-argument constructor, with PCRegistry.
		PCRegistry.register((locationClass != null ? locationClass
				: (locationClass = loadClass("com.fennetor.db.entity.Location"))), pcFieldNames,
				pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Location", new Location());
	}
}
