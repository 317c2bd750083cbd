/* Stand-in for the host platform (see stubs/ in the README): the host example that boots the module. */
package com.garnedor.hussar;

import com.alibaba.fastjson.JSON;
import com.garnedor.hussar.engine.bpm.service.BpmProxyConfigService;
import com.garnedor.hussar.engine.common.util.EngineTenantUtil;
import com.garnedor.hussar.engine.metadata.dto.EngineDataserviceConfigurationTableDto;
import com.garnedor.hussar.engine.metadata.enums.EngineNameEnum;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;
import com.garnedor.hussar.engine.metadata.service.MetadataInvokeService;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Boots the module with the stand-ins on in-memory H2, registers a single-table BPM service for the
 * action args[0] and invokes it by its id with the JSON object args[1] as parameters.
 */
@SpringBootApplication
@MapperScan("com.garnedor.hussar.engine.bpm.dao")
public class HostExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(HostExampleApplication.class)) {
            EngineTenantUtil.setUserId(1L);
            EngineTenantUtil.setTenantId("tenant-1");
            Long id = context.getBean(BpmProxyConfigService.class)
                    .saveSingleTableService(args[0], EngineNameEnum.TABLE_DATA, new EngineDataserviceConfigurationTableDto());
            System.out.println("registered BPM service id: " + id);
            MetadataInvokeService invokeService =
                    (MetadataInvokeService) context.getBean("engine.workflow.BpmProxyInvokeServiceImpl");
            InvokeResponse response = invokeService.invokeMethod(JSON.parseObject(args[1]), id);
            System.out.println("response data: " + response.getData());
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
    }
}
