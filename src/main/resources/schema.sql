-- The tables that the entities in com.fennetor.db.entity map, and is_price_below_avg.
-- Foreign keys are checked at commit, so rows that point at each other (a root category or
-- location is its own parent) can be written in any order.

CREATE TABLE openjpa_sequence_table (
	id smallint PRIMARY KEY,
	sequence_value bigint
);

CREATE TABLE condition (
	id integer PRIMARY KEY,
	name varchar(255) NOT NULL
);

CREATE TABLE manufacture (
	id integer PRIMARY KEY,
	name varchar(255) NOT NULL
);

CREATE TABLE model (
	id integer PRIMARY KEY,
	name varchar(255) NOT NULL
);

CREATE TABLE bidder (
	id integer PRIMARY KEY,
	name varchar(255) NOT NULL,
	rating integer
);

CREATE TABLE category (
	id integer PRIMARY KEY,
	name varchar(255) NOT NULL,
	guid integer NOT NULL UNIQUE,
	parentguid integer NOT NULL
);
ALTER TABLE category ADD FOREIGN KEY (parentguid) REFERENCES category (guid) DEFERRABLE INITIALLY DEFERRED;

CREATE TABLE location (
	id integer PRIMARY KEY,
	name varchar(255) NOT NULL,
	guid integer NOT NULL UNIQUE,
	parentguid integer NOT NULL
);
ALTER TABLE location ADD FOREIGN KEY (parentguid) REFERENCES location (guid) DEFERRABLE INITIALLY DEFERRED;

CREATE TABLE item (
	id integer PRIMARY KEY,
	ebayitemid bigint NOT NULL UNIQUE,
	source varchar(255),
	title varchar(255),
	description text NOT NULL,
	conditionid integer REFERENCES condition (id) DEFERRABLE INITIALLY DEFERRED,
	locationid integer REFERENCES location (id) DEFERRABLE INITIALLY DEFERRED,
	categoryid integer REFERENCES category (id) DEFERRABLE INITIALLY DEFERRED,
	modelid integer REFERENCES model (id) DEFERRABLE INITIALLY DEFERRED,
	manufactureid integer REFERENCES manufacture (id) DEFERRABLE INITIALLY DEFERRED,
	alertsent boolean NOT NULL,
	isvehical boolean,
	startprice double precision,
	dateofmanufacture integer,
	mileage bigint,
	engine integer,
	ends timestamp,
	buynow numeric(10,2),
	reservemet boolean NOT NULL,
	lastreconciled timestamp
);

CREATE TABLE bid (
	id integer PRIMARY KEY,
	time timestamp NOT NULL,
	value double precision NOT NULL,
	itemid bigint NOT NULL REFERENCES item (ebayitemid) DEFERRABLE INITIALLY DEFERRED,
	bidderid integer NOT NULL REFERENCES bidder (id) DEFERRABLE INITIALLY DEFERRED
);

CREATE TABLE image (
	id integer PRIMARY KEY,
	data bytea NOT NULL,
	url varchar(255),
	itemid bigint NOT NULL REFERENCES item (ebayitemid) DEFERRABLE INITIALLY DEFERRED
);

-- An item's price is its highest bid, else its buy-now price. True when the item's price is
-- below the average price of the other items of its category; false when there is none to
-- compare with.
CREATE FUNCTION is_price_below_avg(bigint) RETURNS boolean AS $$
	WITH price AS (
		SELECT i.ebayitemid, i.categoryid,
			coalesce((SELECT max(b.value) FROM bid b WHERE b.itemid = i.ebayitemid), i.buynow) AS price
		FROM item i
	)
	SELECT coalesce((
		SELECT p.price < avg(o.price)
		FROM price p JOIN price o ON o.categoryid = p.categoryid AND o.ebayitemid <> p.ebayitemid
		WHERE p.ebayitemid = $1 AND o.price IS NOT NULL
		GROUP BY p.price
	), false);
$$ LANGUAGE sql STABLE;
