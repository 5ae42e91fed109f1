/*
 * Tests the generic controller operations through ConditionJpaController. Before each test the
 * condition table is reset to three rows, New, Used and Parts, with ids 1 to 3.
 */
package com.fennetor.db.entity.controller.impl;

import static org.junit.Assert.*;

import com.fennetor.TestSupport;
import com.fennetor.db.entity.Condition;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:META-INF/spring/camel-context.xml")
public class JpaControllerTest {

	@Autowired
	DataSource dataSource;
	@Autowired
	ConditionJpaController controller;

	@Before
	public void fill() {
		TestSupport.clearDatabase(dataSource);
		// Rows are inserted by column position, so the condition table must have the id column
		// first and the name column second.
		new JdbcTemplate(dataSource).update("insert into condition values (1, 'New'), (2, 'Used'), (3, 'Parts')");
	}

	Condition condition(int id, String name) {
		Condition condition = new Condition(name);
		condition.setId(id);
		return condition;
	}

	@Test
	public void find() throws Exception {
		assertEquals("Used", ((Condition) controller.find(2)).getName());
		// A missing id makes find throw NonexistentEntityException, with a message naming the
		// entity class and the id.
		try {
			controller.find(9);
			fail("a missing id must not give null");
		} catch (NonexistentEntityException expected) {
			assertEquals("The com.fennetor.db.entity.Condition with id 9 does not exist.", expected.getMessage());
		}
	}

	@Test
	public void findEntitiesAndCount() {
		assertEquals(Long.valueOf(3), controller.count());
		assertEquals(3, controller.findEntities().size());
		// findEntities(max, first) pages through the rows: two from the start, then the single row
		// left after skipping two.
		assertEquals(2, controller.findEntities(2, 0).size());
		assertEquals(1, controller.findEntities(2, 2).size());
	}

	@Test
	public void exists() {
		assertTrue(controller.exists(condition(2, "Used")));
		// exists is false for id 9 even though its name matches a stored row.
		assertFalse(controller.exists(condition(9, "Used")));
	}

	@Test
	public void edit() throws Exception {
		// edit with an existing id changes that row in place, and the row count stays at 3.
		controller.edit(condition(2, "Worn"));
		assertEquals("Worn", ((Condition) controller.find(2)).getName());
		assertEquals(3, controller.findEntities().size());
	}

	@Test
	public void remove() throws Exception {
		controller.remove(2);
		assertFalse(controller.exists(condition(2, "Used")));
		assertEquals(2, controller.findEntities().size());
	}
}
