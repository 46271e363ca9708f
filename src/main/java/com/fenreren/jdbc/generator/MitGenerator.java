/*
 * Generates source text for one table at a time: an entity header, a mapper interface, a mapper
 * XML select, a service interface, its implementation and a REST controller. Each override first
 * takes the lines built by DefaultGenerator and then appends more, each block gated by a bit of
 * flags(table). Every method adds the import lines its generated code needs to the caller's
 * imports set, so repeated adds collapse to one entry. DTO and VO package names are built the same
 * way everywhere: projectPackage plus ".dto" or ".vo", plus "." and tp when tp is not blank.
 */
package com.fenreren.jdbc.generator;

import com.fenreren.jdbc.JdbcServer;
import com.fenreren.jdbc.model.Table;

import java.util.List;
import java.util.Set;

import shz.R;

public class MitGenerator extends DefaultGenerator {
    /**
     * Only forwards both arguments to DefaultGenerator; the generator methods below read
     * projectPackage from there.
     */
    public MitGenerator(String projectPackage, JdbcServer jdbcServer) {
        super(projectPackage, jdbcServer);
    }

    @Override
    protected String entityClass(Table table, Set<String> imports) {
        String className = className(table);
        String classStr = "public final class " + className + " extends BaseEntity";

        imports.add("import com.fenreren.framework.common.entity.BaseEntity;");

        return classStr;
    }

    @Override
    protected boolean ignoreField(String fieldName) {
        switch (fieldName) {
            case "id":
            case "creator":
            case "createTime":
            case "updater":
            case "updateTime":
            case "isDelete":
                return true;
        }
        return super.ignoreField(fieldName);
    }

    @Override
    protected List<String> mapperContent(Table table, Set<String> imports) {
        List<String> content = super.mapperContent(table, imports);
        String className = className(table);
        String tp = tp(className);
        long flags = flags(table);

        // This bit is tested separately from the FUNC_* bits that gate the service and controller
        // methods.
        if ((flags & XML_PAGE) != 0) {
            // The @Param name "dto" must match the "dto." prefix used in the XML select's test and
            // #{dto.id}; renaming one side without the other breaks the parameter binding when the
            // query runs.
            content.add("    List<Query" + className + "Vo> page(@Param(\"dto\") Query" + className + "Dto dto);");

            imports.add("import java.util.List;");
            imports.add("import " + projectPackage + ".vo" + (R.isBlank(tp) ? "" : "." + tp) + ".Query" + className + "Vo;");
            imports.add("import org.apache.ibatis.annotations.Param;");
            imports.add("import " + projectPackage + ".dto" + (R.isBlank(tp) ? "" : "." + tp) + ".Query" + className + "Dto;");
        }
        return content;
    }

    @Override
    protected List<String> mapperXmlContent(Table table) {
        List<String> content = super.mapperXmlContent(table);
        String className = className(table);
        String tp = tp(className);
        long flags = flags(table);
        if ((flags & XML_PAGE) != 0) {
            // The select id "page" must equal the mapper method name, and resultType is the fully
            // qualified VO name built exactly as in the mapper's import, so both point at one
            // class.
            content.add("   <select id=\"page\" resultType=\"" + projectPackage + ".vo" + (R.isBlank(tp) ? "" : "." + tp) + ".Query" + className + "Vo\">");
            content.add("        SELECT");
            // Only t."ID" is selected, aliased to id; further columns are meant to be added by
            // hand at the blank line that follows.
            content.add("            t.\"ID\" as id");
            content.add("\n");
            content.add("        FROM");
            content.add("            " + table.getTableName() + " t");
            content.add("\n");
            content.add("        WHERE");
            // "1 = 1" keeps the WHERE clause valid when no <if> applies, and lets every
            // conditional fragment start with "and".
            content.add("            1 = 1");
            // The filter is dropped when dto.id is null or an empty string, so an empty query DTO
            // returns all rows of the table.
            content.add("           <if test=\"dto.id !=null and dto.id !='' \">");
            content.add("                and t.\"ID\" =  #{dto.id}");
            content.add("           </if>");

            content.add("\n");
            content.add("    </select>");
        }
        return content;
    }

    @Override
    protected List<String> serviceContent(Table table, Set<String> imports) {
        List<String> content = super.serviceContent(table, imports);
        String className = className(table);
        String tp = tp(className);
        long flags = flags(table);

        // Each service method is gated by its own bit: FUNC_ADD, FUNC_DELETE, FUNC_UPDATE,
        // FUNC_PAGE and FUNC_DETAIL. The impl and controller blocks use the same bits,
        // so the interface, implementation and endpoints stay in step.
        if ((flags & FUNC_ADD) != 0) {
            // Each method line starts with "\n" so a blank line separates it from the previous
            // member in the generated interface.
            content.add("\n    ResponseEntity add(Add" + className + "Dto dto);");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import " + projectPackage + ".dto" + (R.isBlank(tp) ? "" : "." + tp) + ".Add" + className + "Dto;");
        }

        if ((flags & FUNC_DELETE) != 0) {
            // Delete takes a plain list of ids rather than a DTO, so it needs only the List import
            // besides ResponseEntity.
            content.add("\n    ResponseEntity delete(List<String> ids);");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import java.util.List;");
        }

        if ((flags & FUNC_UPDATE) != 0) {
            content.add("\n    ResponseEntity update(Update" + className + "Dto dto);");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import " + projectPackage + ".dto" + (R.isBlank(tp) ? "" : "." + tp) + ".Update" + className + "Dto;");
        }

        if ((flags & FUNC_PAGE) != 0) {
            content.add("\n    ResponseEntity page(int pageNum, int pageSize, Query" + className + "Dto dto);");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import " + projectPackage + ".dto" + (R.isBlank(tp) ? "" : "." + tp) + ".Query" + className + "Dto;");
        }

        if ((flags & FUNC_DETAIL) != 0) {
            content.add("\n    ResponseEntity detail(String id);");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
        }

        return content;
    }

    @Override
    protected List<String> serviceImplContent(Table table, Set<String> imports) {
        List<String> content = super.serviceImplContent(table, imports);
        String className = className(table);
        String classFieldName = classNameToFieldName(className);
        String tp = tp(className);
        long flags = flags(table);

        if ((flags & FUNC_ADD) != 0) {
            content.add("\n    @Override");
            content.add("    public ResponseEntity add(Add" + className + "Dto dto) {");
            // The entity is created and saved inside the jdbcServer.accept callback, which
            // supplies the ep and executor arguments used by executor.insert.
            content.add("        jdbcServer.accept((ep, executor) -> {");
            content.add("            " + className + " " + classFieldName + " = " + className + ".of();");
            content.add("            BeanUtil.copyProperties(dto, " + classFieldName + ");");
            content.add("            //TODO");
            content.add("            executor.insert(ep, " + classFieldName + ");");
            content.add("        });");
            content.add("        return ResponseEntity.buildSuccess(null);");
            content.add("    }");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import " + projectPackage + ".dto" + (R.isBlank(tp) ? "" : "." + tp) + ".Add" + className + "Dto;");
            imports.add("import cn.hutool.core.bean.BeanUtil;");
        }

        if ((flags & FUNC_DELETE) != 0) {
            content.add("\n    @Override");
            content.add("    public ResponseEntity delete(List<String> ids) {");
            // Removal of all ids is delegated to batchDeleteById, and the returned Response is
            // passed to Validator.requireNon before success is reported.
            content.add("        Response<Void> response = batchDeleteById(ids);");
            content.add("        Validator.requireNon(response);");
            content.add("        return ResponseEntity.buildSuccess(null);");
            content.add("    }");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import java.util.List;");
            imports.add("import shz.p.Response;");
            imports.add("import shz.p.Validator;");
        }

        if ((flags & FUNC_UPDATE) != 0) {
            content.add("\n    @Override");
            content.add("    public ResponseEntity update(Update" + className + "Dto dto) {");
            content.add("        jdbcServer.accept((ep, executor) -> {");
            content.add("            " + className + " " + classFieldName + " = " + className + ".of();");
            content.add("            BeanUtil.copyProperties(dto, " + classFieldName + ");");
            content.add("           //TODO");
            // The check receives the boolean (updated rows != 1), which is true when zero rows or
            // more than one row were changed.
            content.add("            Validator.requireNon(executor.updateById(ep, " + classFieldName + ") != 1);");
            content.add("        });");
            content.add("        return ResponseEntity.buildSuccess(null);");
            content.add("    }");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import " + projectPackage + ".dto" + (R.isBlank(tp) ? "" : "." + tp) + ".Update" + className + "Dto;");
            imports.add("import shz.p.Validator;");
            imports.add("import cn.hutool.core.bean.BeanUtil;");
        }

        if ((flags & FUNC_PAGE) != 0) {
            content.add("\n    @Override");
            content.add("    public ResponseEntity page(int pageNum, int pageSize, Query" + className + "Dto dto) {");
            // The PageHelper body depends on the mapper page method, which exists only when
            // XML_PAGE is also set. Without that bit a stub returning null is emitted instead.
            if ((flags & XML_PAGE) != 0) {
                // PageHelper.startPage must be emitted directly before the mapper call, because
                // PageHelper applies paging to the next query run on the same thread; PageInfo
                // then wraps that list with its totals.
                content.add("        PageHelper.startPage(pageNum, pageSize);");
                content.add("        List<Query" + className + "Vo> list = " + classFieldName + "Mapper.page(dto);");
                content.add("        PageInfo<Query" + className + "Vo> page = new PageInfo<>(list);");
                content.add("        return ResponseEntity.buildSuccess(page);");

                imports.add("import com.github.pagehelper.PageHelper;");
                imports.add("import com.github.pagehelper.PageInfo;");
                imports.add("import java.util.List;");
                imports.add("import " + projectPackage + ".vo" + (R.isBlank(tp) ? "" : "." + tp) + ".Query" + className + "Vo;");
            } else {
                // The stub keeps the method signature intact so it still matches the interface and
                // the controller.
                content.add("        // TODO");
                content.add("        return ResponseEntity.buildSuccess(null);");
            }

            content.add("    }");

            // These imports are added under FUNC_PAGE alone, since the signature uses QueryXxxDto
            // and ResponseEntity whichever body was chosen.
            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import " + projectPackage + ".dto" + (R.isBlank(tp) ? "" : "." + tp) + ".Query" + className + "Dto;");
        }

        if ((flags & FUNC_DETAIL) != 0) {
            content.add("\n    @Override");
            content.add("    public ResponseEntity detail(String id) {");
            // Loads the entity by id, validates the Response, then copies its payload into a fresh
            // VO that is returned.
            content.add("        Response<" + className + "> response = selectById(id);");
            content.add("        Validator.requireNon(response);");
            // The detail body uses QueryXxxVo even though only the FUNC_DETAIL bit is tested here.
            // That type therefore has to exist whether or not the page bit is set.
            content.add("        Query" + className + "Vo vo = Query" + className + "Vo.of();");
            // Hutool's BeanUtil.copyProperties copies properties whose names match, so entity
            // fields absent from the VO are dropped.
            content.add("        BeanUtil.copyProperties(response.getPayload(), vo);");
            content.add("        //TODO");
            content.add("        return ResponseEntity.buildSuccess(vo);");
            content.add("    }");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import shz.p.Response;");
            imports.add("import shz.p.Validator;");
            imports.add("import " + projectPackage + ".vo" + (R.isBlank(tp) ? "" : "." + tp) + ".Query" + className + "Vo;");
            imports.add("import cn.hutool.core.bean.BeanUtil;");
        }

        return content;
    }

    @Override
    protected List<String> controllerContent(Table table, Set<String> imports) {
        List<String> content = super.controllerContent(table, imports);
        String note = note(table);
        String className = className(table);
        String classFieldName = classNameToFieldName(className);
        String tp = tp(className);
        long flags = flags(table);

        if ((flags & FUNC_ADD) != 0) {
            // Add and update both use POST, on /add and /update, and validate their DTO through
            // shz.p.Valid.
            content.add("\n    @PostMapping(\"/add\")");
            content.add("    @ApiOperation(value = \"添加" + note + "\", notes = \"添加" + note + "\")");
            content.add("    public ResponseEntity add(@Valid Add" + className + "Dto dto) {");
            content.add("        return " + classFieldName + "Service.add(dto);");
            content.add("    }");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import io.swagger.annotations.ApiOperation;");
            imports.add("import org.springframework.web.bind.annotation.PostMapping;");
            imports.add("import " + projectPackage + ".dto" + (R.isBlank(tp) ? "" : "." + tp) + ".Add" + className + "Dto;");
            imports.add("import shz.p.Valid;");
        }

        if ((flags & FUNC_DELETE) != 0) {
            content.add("\n    @DeleteMapping(\"/delete\")");
            content.add("    @ApiOperation(value = \"删除" + note + "\", notes = \"删除" + note + "\")");
            // The ids parameter carries Validator.NONEMPTY in its @Valid funcs, unlike the other
            // @Valid uses here.
            content.add("    public ResponseEntity delete(@Valid(funcs = Validator.NONEMPTY) List<String> ids) {");
            content.add("        return " + classFieldName + "Service.delete(ids);");
            content.add("    }");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import io.swagger.annotations.ApiOperation;");
            imports.add("import org.springframework.web.bind.annotation.DeleteMapping;");
            imports.add("import java.util.List;");
            imports.add("import shz.p.Valid;");
            imports.add("import shz.p.Validator;");
        }

        if ((flags & FUNC_UPDATE) != 0) {
            content.add("\n    @PostMapping(\"/update\")");
            content.add("    @ApiOperation(value = \"修改" + note + "\", notes = \"修改" + note + "\")");
            content.add("    public ResponseEntity update(@Valid Update" + className + "Dto dto) {");
            content.add("        return " + classFieldName + "Service.update(dto);");
            content.add("    }");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import io.swagger.annotations.ApiOperation;");
            imports.add("import org.springframework.web.bind.annotation.PostMapping;");
            imports.add("import " + projectPackage + ".dto" + (R.isBlank(tp) ? "" : "." + tp) + ".Update" + className + "Dto;");
            imports.add("import shz.p.Valid;");
        }

        if ((flags & FUNC_PAGE) != 0) {
            // Page number and size come from the path, for example /page/2/20, while the query DTO
            // is the remaining parameter.
            content.add("\n    @PostMapping(\"/page/{pageNum}/{pageSize}\")");
            content.add("    @ApiOperation(value = \"分页查询" + note + "\", notes = \"分页查询" + note + "\")");
            content.add("    public ResponseEntity page(@PathVariable int pageNum, @PathVariable int pageSize, @Valid Query" + className + "Dto dto) {");
            content.add("        return " + classFieldName + "Service.page(pageNum, pageSize, dto);");
            content.add("    }");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import io.swagger.annotations.ApiOperation;");
            imports.add("import org.springframework.web.bind.annotation.PostMapping;");
            imports.add("import org.springframework.web.bind.annotation.PathVariable;");
            imports.add("import " + projectPackage + ".dto" + (R.isBlank(tp) ? "" : "." + tp) + ".Query" + className + "Dto;");
            imports.add("import shz.p.Valid;");
        }

        if ((flags & FUNC_DETAIL) != 0) {
            content.add("\n    @GetMapping(\"/detail/{id}\")");
            // Unlike the other endpoints, the note comes before the word, giving for example
            // "Order详情".
            content.add("    @ApiOperation(value = \"" + note + "详情\", notes = \"" + note + "详情\")");
            content.add("    public ResponseEntity detail(@PathVariable String id) {");
            content.add("        return " + classFieldName + "Service.detail(id);");
            content.add("    }");

            imports.add("import com.fenreren.framework.common.entity.ResponseEntity;");
            imports.add("import io.swagger.annotations.ApiOperation;");
            imports.add("import org.springframework.web.bind.annotation.GetMapping;");
            imports.add("import org.springframework.web.bind.annotation.PathVariable;");
        }

        return content;
    }
}
