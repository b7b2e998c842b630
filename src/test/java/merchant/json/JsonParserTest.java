/*
 * Feeds literal service replies to JsonParser.parse and checks the objects it fills. The first two
 * tests use LoginResponse. One covers a successful reply with a nested account object and an array
 * of entities, each with a nested location. The other covers a failure reply whose error_message
 * is exposed and whose account stays null. The third test uses EntityList, whose fields mEntityId
 * and mAccountId do not share names with the entity_id and account_id keys.
 */
package merchant.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import merchant.account.EntityList;
import merchant.auth.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's replies become response objects: by field mapping, or by the response's own parser. */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void fillsNestedObjectsArraysAndMappedPaths() throws Exception {
        LoginResponse response = new LoginResponse();
        JsonParser.parse("{\"code\":\"success\",\"account_info\":{\"accountId\":\"12\",\"token\":\"t1\",\"number_entities\":1},"
                + "\"entities\":[{\"entity_id\":7,\"entity_name\":\"小店\",\"entity_location\":{\"lat\":39.9,\"lng\":116.4}}]}", response);

        assertTrue(response.isSuccess());
        assertEquals("12", response.getAccountInfo().getAccountId());
        // number_entities arrives as a JSON number and is read back as an int.
        assertEquals(1, response.getAccountInfo().getNumber_entities());
        assertEquals("小店", response.getEntities()[0].getEntity_name());
        // lat and lng sit inside entity_location in the JSON, but they are read from the entity
        // itself.
        assertEquals(39.9, response.getEntities()[0].getLat(), 0.0001);
        assertEquals(116.4, response.getEntities()[0].getLng(), 0.0001);
    }

    @Test
    public void reportsTheServicesErrorReply() throws Exception {
        LoginResponse response = new LoginResponse();
        JsonParser.parse("{\"code\":\"fail\",\"error_message\":\"密码错误\"}", response);

        assertFalse(response.isSuccess());
        assertEquals("密码错误", response.getErrorMsg());
        // No account_info key was sent, so getAccountInfo is null rather than an empty object.
        assertNull(response.getAccountInfo());
    }

    @Test
    public void letsAParsableResponseReadItself() throws Exception {
        EntityList list = new EntityList();
        JsonParser.parse("{\"code\":\"success\",\"entities\":[{\"entity_id\":3,\"account_id\":9,\"entity_name\":\"A\","
                + "\"entity_phone_no\":\"1\",\"entity_web\":\"\",\"entity_desc\":\"\",\"entity_city\":\"010\",\"entity_status\":1,"
                + "\"entity_baseinfo_version_no\":\"1\",\"entity_address\":\"x\"}]}", list);

        assertTrue(list.isSuccess());
        assertEquals(3, list.entities[0].mEntityId);
        assertEquals(9, list.entities[0].mAccountId);
    }
}
