/*
 * Exercises the item endpoints over HTTP as alice and checks the stored rows with direct SQL. It
 * covers create, read, filter, page, partial update and delete, error results for bad parameters,
 * and the cached lookup. It also covers an update made without the transactional proxy, snowflake
 * ids on a subclass, and native query rows mapped to a DTO. Before each test a fresh login runs;
 * each test saves its own items and reads them back by the returned id.
 */
package io.gitee.open.nw.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import jakarta.annotation.Resource;

import io.gitee.open.nw.jpa.SnowFlakeIdGenerator;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;

class JpaJobsTest extends ExampleHttpTest {

    @Resource
    JdbcTemplate jdbcTemplate;

    @Resource
    ItemService itemService;

    /**
     * Set before each test by logIn, so every call below is made as alice.
     */
    String token;

    @BeforeEach
    void logIn() throws Exception {
        token = login("alice");
    }

    String save(String name, int status, String date) throws Exception {
        // Name, status and date go as query parameters, not JSON, with dates written like
        // 2024-01-02.
        HttpResponse<String> response = call("POST", "/item?name=" + name + "&status=" + status + "&createDate=" + date, null, token);
        // The snowflake id is a long, written as a string.
        assertThat(response.body()).matches("\\{\"code\":0,\"data\":\"\\d{15,19}\".*");
        return JSON.parseObject(response.body()).getString("data");
    }

    @Test
    void crudOverHttp() throws Exception {
        String id = save("apple", 1, "2024-01-02");
        save("pear", 2, "2024-01-03");

        JSONObject info = json("GET", "/item/" + id, token).getJSONObject("data");
        assertEquals("apple", info.getString("name"));
        assertEquals(1, info.getIntValue("status"));
        // The status is also checked in the table, as the stored value 1, not only in the
        // serialized answer.
        assertEquals(1, jdbcTemplate.queryForObject("select status from item where id = ?", Integer.class, Long.valueOf(id)));

        JSONArray byStatus = json("GET", "/item?status=2", token).getJSONArray("data");
        // pear is the item saved with status 2 in this test, so the filter returns it by name.
        assertThat(byStatus).extracting(o -> ((JSONObject) o).getString("name")).containsExactly("pear");
        JSONObject page = json("GET", "/item/page?createDate=2024-01-02&size=5", token).getJSONObject("data");
        // Of the items saved here, only apple has the date 2024-01-02, so the page total is 1 and
        // its record is apple's id.
        assertEquals(1, page.getIntValue("total"));
        assertEquals(id, page.getJSONArray("records").getJSONObject(0).getString("id"));

        // The update sends only id and name. The next read shows status still 1, so fields left
        // out keep their values.
        assertEquals(0, json("PUT", "/item?id=" + id + "&name=plum", token).getIntValue("code"));
        info = json("GET", "/item/" + id, token).getJSONObject("data");
        assertEquals("plum", info.getString("name"));
        assertEquals(1, info.getIntValue("status"));

        assertEquals(0, json("DELETE", "/item?id=" + id, token).getIntValue("code"));
        JSONObject gone = json("GET", "/item/" + id, token);
        // A deleted id answers code 1, with a message that names the id.
        assertEquals(1, gone.getIntValue("code"));
        assertThat(gone.getString("msg")).contains(id);
    }

    @Test
    void badParametersAnswerErrorResults() throws Exception {
        HttpResponse<String> notNumber = call("GET", "/item/abc", null, token);
        // A path id that is not a number yields HTTP 500 and code 1 in the body.
        assertEquals(500, notNumber.statusCode());
        assertEquals(1, JSON.parseObject(notNumber.body()).getIntValue("code"));

        JSONObject badStatus = json("GET", "/item?status=7", token);
        // Status 7 is rejected with code 101 and a message that starts with the field name in
        // brackets.
        assertEquals(101, badStatus.getIntValue("code"));
        assertThat(badStatus.getString("msg")).startsWith("[status]");
    }

    @Test
    void cachedLookupReadsTheDatabaseOnceAndShowsUpdates() throws Exception {
        String id = save("cherry", 1, "2024-02-01");
        assertEquals("cherry", json("GET", "/item/cached/" + id, token).getJSONObject("data").getString("name"));
        // A change behind the service is not seen: the value comes from the cache.
        jdbcTemplate.update("update item set name = ? where id = ?", "changed", Long.valueOf(id));
        assertEquals("cherry", json("GET", "/item/cached/" + id, token).getJSONObject("data").getString("name"));

        // Updating only createDate through the service refreshes the cached entry, which then also
        // shows the name changed earlier by direct SQL.
        json("PUT", "/item?id=" + id + "&createDate=2024-03-01", token);
        JSONObject cached = json("GET", "/item/cached/" + id, token).getJSONObject("data");
        assertEquals("changed", cached.getString("name"));
        assertEquals(1, cached.getIntValue("status"));
        // Dates come back in the form yyyy-MM-dd HH:mm:ss.
        assertEquals("2024-03-01 00:00:00", cached.getString("createDate"));

        json("DELETE", "/item?id=" + id, token);
        // After the delete, the cached lookup also answers code 1.
        assertEquals(1, json("GET", "/item/cached/" + id, token).getIntValue("code"));
    }

    @Test
    void updateWithoutATransactionIsStored() throws Exception {
        String id = save("fig", 1, "2024-05-01");
        ItemVo vo = new ItemVo();
        vo.setId(Long.valueOf(id));
        vo.setName("date");
        // the service itself, not its transactional proxy
        AopTestUtils.<ItemService>getTargetObject(itemService).update(vo);
        // The new name is in the table even though no transactional proxy wrapped the call.
        assertEquals("date", jdbcTemplate.queryForObject("select name from item where id = ?", String.class, Long.valueOf(id)));
    }

    @Test
    void snowflakeIdFillsAnIdDeclaredInASuperclass() {
        // Child declares no fields, so the id lives on Item. generate, called with a null session,
        // must still return a Long.
        class Child extends Item {
        }
        assertThat(new SnowFlakeIdGenerator().generate(null, new Child())).isInstanceOf(Long.class);
    }

    @Test
    void nativeRowsFillTheDto() throws Exception {
        String id = save("native-one", 1, "2024-04-05");
        // %25 is the encoded %, so the name sent is native%, a pattern that matches this item's
        // name.
        JSONObject row = json("GET", "/item/search?name=native%25", token).getJSONArray("data").getJSONObject(0);
        assertEquals(id, row.getString("id"));
        assertEquals("native-one", row.getString("name"));
        // The native query's columns, including the date, land in the DTO fields and are
        // serialized like entity results.
        assertEquals("2024-04-05 00:00:00", row.getString("createDate"));
    }
}
