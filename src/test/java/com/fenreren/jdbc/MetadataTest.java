/*
 * Tests read table metadata from MariaDB through a pooled JdbcServer, then feed it back into the
 * MySQL SQL builder and both code generators. The @BeforeAll step recreates g_order_info and
 * g_order_detail, and the tests read those two tables. The round-trip test replays createTable
 * output on a second database (Db.URL2) and compares the two tables as rendered by describe. The
 * generator tests write into a JUnit temp folder and check the generated files by substring, so
 * they depend on the exact template text.
 */
package com.fenreren.jdbc;

import com.fenreren.jdbc.generator.DefaultGenerator;
import com.fenreren.jdbc.generator.MitGenerator;
import com.fenreren.jdbc.model.Column;
import com.fenreren.jdbc.model.PrimaryKey;
import com.fenreren.jdbc.model.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import shz.p.PRException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Table metadata, CREATE TABLE and the code generators on MariaDB.
 */
class MetadataTest {
    private static final JdbcServer server = Db.pooled(Db.URL);

    @BeforeAll
    static void tables() {
        // The drops come first so reruns start from the same schema. g_order_info covers a tinyint
        // whose comment lists value-label pairs, a decimal with precision and scale, a not-null
        // varchar, a datetime default, a string default with a doubled quote, and a mediumtext.
        // g_order_detail declares its two-column key as (order_id, id).
        Db.run(Db.URL, "drop table if exists g_order_info", "drop table if exists g_order_detail",
                "create table g_order_info(id bigint auto_increment primary key comment '主键',"
                        + " status tinyint not null default 1 comment '状态：0-禁用，1-启用',"
                        + " amount decimal(10,2) comment '金额', order_title varchar(50) not null comment '标题',"
                        + " create_time datetime default '2020-01-02 03:04:05', creator varchar(20) default 'it''s', memo mediumtext) comment '订单表'",
                "create table g_order_detail(id bigint, order_id bigint, primary key(order_id, id)) comment '订单明细表'");
    }

    /**
     * Flattens a table into one string: name and remarks, then per column name|data type|type
     * name|size|digits|nullable|default|remarks, then " pk=" for each key column. Two tables with
     * equal strings agree on every listed field, so one assertEquals compares them. A null default
     * prints as "null" through String.valueOf.
     */
    private static String describe(Table table) {
        StringBuilder sb = new StringBuilder(table.getTableName() + "(" + table.getRemarks() + ")");
        for (Column c : table.getColumns())
            sb.append(' ').append(String.join("|", c.getColumnName(), String.valueOf(c.getDataType()), c.getTypeName(),
                    String.valueOf(c.getColumnSize()), String.valueOf(c.getDecimalDigits()), String.valueOf(c.getNullable()),
                    String.valueOf(c.getColumnDef()), c.getRemarks()));
        table.getPrimaryKeys().forEach(k -> sb.append(" pk=").append(k.getColumnName()));
        return sb.toString();
    }

    @Test
    void getTablesReadsColumnsAndKeys() {
        // getTables returns a list, and get(0) assumes the table exists.
        Table table = server.apply((ep, e) -> e.getTables(ep, "g_order_info")).get(0);
        // Index 2 relies on getColumns keeping declaration order: id, status, amount.
        Column amount = table.getColumns().get(2);
        assertEquals(Types.DECIMAL, amount.getDataType());
        assertEquals(10, amount.getColumnSize());
        assertEquals(2, amount.getDecimalDigits());
        assertEquals("金额", amount.getRemarks());
        assertEquals(DatabaseMetaData.columnNoNulls, table.getColumns().get(1).getNullable());
        // status is NOT NULL with default 1, and the default comes back as the string "1".
        assertEquals("1", table.getColumns().get(1).getColumnDef());
        assertEquals("订单表", table.getRemarks());
        assertEquals("id", table.getPrimaryKeys().get(0).getColumnName());
        // The catalog is "jdbc_test" and only type "TABLE" is read. In the LIKE pattern the
        // escaped underscore matches only a literal "_". The two tables come back sorted by name,
        // so detail comes before info.
        List<Table> both = server.apply((ep, e) -> e.getTables(ep, "jdbc_test", null, "g\\_order%", new String[]{"TABLE"}));
        assertEquals(List.of("g_order_detail", "g_order_info"), both.stream().map(Table::getTableName).toList());
        // Keys come in KEY_SEQ order, not in the name order of getPrimaryKeys' rows
        assertEquals(List.of("order_id", "id"), both.get(0).getPrimaryKeys().stream().map(PrimaryKey::getColumnName).toList());
        // createTable has to carry the same KEY_SEQ order into its PRIMARY KEY clause.
        assertTrue(Db.MYSQL.createTable(both.get(0)).contains("PRIMARY KEY (`order_id`,`id`)"));
    }

    @Test
    void createTableGivesATableWithTheSameMetadata() {
        Table table = server.apply((ep, e) -> e.getTables(ep, "g_order_info")).get(0);
        String sql = Db.MYSQL.createTable(table);
        // The drop runs first so the create does not fail on a table left from an earlier run.
        Db.run(Db.URL2, "drop table if exists g_order_info", sql);
        // A second server over URL2, so the copy's metadata comes from the second database.
        JdbcServer second = Db.pooled(Db.URL2);
        Table copy = second.apply((ep, e) -> e.getTables(ep, "g_order_info")).get(0);
        assertEquals(describe(table), describe(copy));

        // Three rows, of which ids 1 and 3 have status 1.
        Db.run(Db.URL2, "insert into g_order_info(id, status, order_title) values(1, 1, 'a'), (2, 0, 'b'), (3, 1, 'c')");
        TNP tnp = TNP.of().tableName("g_order_info");
        String select = Db.MYSQL.select(tnp, List.of("id", "status")) + Db.MYSQL.where(Db.MYSQL.eq("status", 1));
        // countSql(tnp) counts the whole table, giving 3. hashCode of an Integer or a Long 3 is 3,
        // so this check passes for either type.
        assertEquals(3, second.apply((ep, e) -> e.<java.util.Map<String, Object>>selectList(ep, null, false, Db.MYSQL.countSql(tnp))).get(0).values().iterator().next().hashCode());
        // sqlToCountSql wraps the filtered select. Only status 1 matches (ids 1 and 3), so the
        // count is 2, and it must come back as a Long.
        assertEquals(2L, second.apply((ep, e) -> e.<java.util.Map<String, Object>>selectList(ep, null, false, Db.MYSQL.sqlToCountSql(select))).get(0).values().iterator().next());
        Db.run(Db.URL2, Db.MYSQL.dropTable(tnp));
        // After dropTable, getTables gives an empty list rather than throwing.
        assertTrue(second.apply((ep, e) -> e.getTables(ep, "g_order_info")).isEmpty());
    }

    private static String read(Path dir, String file) throws Exception {
        return Files.readString(dir.resolve(file));
    }

    @Test
    void defaultGeneratorWritesEveryLayer(@TempDir Path dir) throws Exception {
        // The generator reads metadata through the shared server. "com.demo" becomes the package
        // and the folder src/main/java/com/demo under the temp directory.
        DefaultGenerator generator = new DefaultGenerator("com.demo", server);
        generator.setFolder(dir.toString());
        generator.setDelete(true);
        generator.generate("g_order_info", "g_order_detail");
        Path java = dir.resolve("src/main/java/com/demo");
        String entity = read(java, "entity/GOrderInfo.java");
        // Type mapping: tinyint→Byte, decimal→BigDecimal, datetime→Instant. order_title becomes
        // orderTitle with an @Column. The 0/1 pairs in the status comment become enum constants
        // V_0 and V_1 with byte casts.
        for (String line : List.of("@Table(name = \"g_order_info\")", "@Id", "private Long id;", "private Byte status;",
                "public enum StatusEnum {", "V_0((byte)0, \"禁用\"),", "V_1((byte)1, \"启用\"),", "private BigDecimal amount;",
                "@Column(name = \"order_title\")", "private String orderTitle;", "private Instant createTime;", "@Description 订单管理实体类"))
            assertTrue(entity.contains(line), line);
        assertTrue(read(java, "dto/UpdateGOrderInfoDto.java").contains("public class UpdateGOrderInfoDto implements Serializable {"));
        assertTrue(read(java, "dto/AddGOrderInfoDto.java").contains("@Description 添加订单Dto类"));
        assertTrue(read(java, "dto/QueryGOrderInfoDto.java").contains("public class QueryGOrderInfoDto"));
        // In the query Vo, the bigint id is written as a String.
        assertTrue(read(java, "vo/QueryGOrderInfoVo.java").contains("private String id;"));
        assertTrue(read(java, "mapper/GOrderInfoMapper.java").contains("public interface GOrderInfoMapper extends Mapper<GOrderInfo> {"));
        assertTrue(read(dir, "src/main/resources/mapper/GOrderInfoMapper.xml").contains("<mapper namespace=\"com.demo.mapper.GOrderInfoMapper\">"));
        assertTrue(read(java, "service/GOrderInfoService.java").contains("public interface GOrderInfoService extends IService<GOrderInfo> {"));
        assertTrue(read(java, "service/impl/GOrderInfoServiceImpl.java").contains("class GOrderInfoServiceImpl extends IServiceImpl<GOrderInfo> implements GOrderInfoService {"));
        String controller = read(java, "controller/GOrderInfoController.java");
        // The request mapping asserted is "/g_order", which is not the full table name.
        assertTrue(controller.contains("@RequestMapping(\"/g_order\")") && controller.contains("@Api(value = \"订单管理\""));
        assertTrue(read(java, "entity/GOrderDetail.java").contains("private Long orderId;"));
        // g_order_detail gets an entity, but no service or controller file is written for it.
        assertFalse(Files.exists(java.resolve("service/GOrderDetailService.java")));
        assertFalse(Files.exists(java.resolve("controller/GOrderDetailController.java")));

        // Overwrites the entity with a marker; the regenerate below, with delete off, must leave
        // it.
        Files.writeString(java.resolve("entity/GOrderInfo.java"), "kept");
        generator.setDelete(false);
        generator.generate("g_order_info");
        assertEquals("kept", read(java, "entity/GOrderInfo.java"));
        // An unknown table name ends in PRException.
        assertThrows(PRException.class, () -> generator.generate("no_such_table"));
    }

    @Test
    void mitGeneratorWritesTheMethodsItsFlagsSelect(@TempDir Path dir) throws Exception {
        // Uses the generator's default flags.
        MitGenerator generator = new MitGenerator("com.demo", server);
        generator.setFolder(dir.toString());
        generator.generate("g_order_info");
        Path java = dir.resolve("src/main/java/com/demo");
        String entity = read(java, "entity/GOrderInfo.java");
        assertTrue(entity.contains("public final class GOrderInfo extends BaseEntity {") && entity.contains("private Byte status;"));
        // The entity extends BaseEntity, keeps status, and leaves out id, createTime and creator.
        assertFalse(entity.contains("private Long id;") || entity.contains("createTime") || entity.contains("private String creator;"));
        // The mapper's page method and the XML select with the same id are both written.
        assertTrue(read(java, "mapper/GOrderInfoMapper.java").contains("List<QueryGOrderInfoVo> page(@Param(\"dto\") QueryGOrderInfoDto dto);"));
        assertTrue(read(dir, "src/main/resources/mapper/GOrderInfoMapper.xml").contains("<select id=\"page\" resultType=\"com.demo.vo.QueryGOrderInfoVo\">"));
        String service = read(java, "service/GOrderInfoService.java");
        for (String line : List.of("ResponseEntity add(AddGOrderInfoDto dto);", "ResponseEntity delete(List<String> ids);",
                "ResponseEntity update(UpdateGOrderInfoDto dto);", "ResponseEntity page(int pageNum, int pageSize, QueryGOrderInfoDto dto);",
                "ResponseEntity detail(String id);"))
            assertTrue(service.contains(line), line);
        String impl = read(java, "service/impl/GOrderInfoServiceImpl.java");
        assertTrue(impl.contains("executor.insert(ep, gOrderInfo);") && impl.contains("List<QueryGOrderInfoVo> list = gOrderInfoMapper.page(dto);"));
        assertTrue(read(java, "controller/GOrderInfoController.java").contains("@GetMapping(\"/detail/{id}\")"));

        // Anonymous subclass overrides flags(Table), a long bitmask, clearing the FUNC_DELETE and
        // XML_PAGE bits from ALL.
        MitGenerator noDeleteNoXml = new MitGenerator("com.demo", server) {
            @Override
            protected long flags(Table table) {
                return ALL & ~FUNC_DELETE & ~XML_PAGE;
            }
        };
        noDeleteNoXml.setFolder(dir.toString());
        // Delete is on, so the files from the first run above are overwritten.
        noDeleteNoXml.setDelete(true);
        noDeleteNoXml.generate("g_order_info");
        impl = read(java, "service/impl/GOrderInfoServiceImpl.java");
        // With those bits cleared, the impl has no delete method and no PageHelper, yet it still
        // has a page method. The XML has no select element.
        assertFalse(impl.contains("delete(") || impl.contains("PageHelper"));
        assertTrue(impl.contains("public ResponseEntity page(int pageNum, int pageSize, QueryGOrderInfoDto dto) {"));
        assertFalse(read(dir, "src/main/resources/mapper/GOrderInfoMapper.xml").contains("<select"));
    }
}
