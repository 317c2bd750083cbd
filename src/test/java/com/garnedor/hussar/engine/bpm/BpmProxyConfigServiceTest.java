/*
 * Checks that BpmProxyConfigService saves a BPM service row for an action, with the table data
 * engine's invoke bean as engine name and the tenant that BpmTestSupport sets before each test.
 * Data-handling actions also get a metadata configuration, whose id is kept as engineServerId,
 * while a flow-only action gets none. It also checks that BpmActionVisitorBeanUtil turns an action
 * name into its visitor bean and refuses an empty name.
 */
package com.garnedor.hussar.engine.bpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnedor.hussar.engine.bpm.constant.WorkFlowActionName;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;
import com.garnedor.hussar.engine.bpm.util.BpmActionVisitorBeanUtil;
import com.garnedor.hussar.engine.bpm.visitor.impl.FlowFormSubmitEngineActionVisitor;
import com.garnedor.hussar.engine.metadata.enums.EngineNameEnum;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.MasterSlaveColumnDefinedVO;

import org.junit.jupiter.api.Test;

class BpmProxyConfigServiceTest extends BpmTestSupport {

    /**
     * Shared checks for each saved service: the action is stored as given, the engine name is the
     * bean name TABLE_DATA gives as its invoke service, and the tenant is "t1", set by
     * BpmTestSupport's logIn.
     */
    private void assertRegistered(EngineBpmService service, String action) {
        assertEquals(action, service.getServiceAction());
        assertEquals(EngineNameEnum.TABLE_DATA.getInvokeService(), service.getEngineName());
        assertEquals("t1", service.getTenantId());
    }

    @Test
    void saveSingleTableServiceStoresTheServiceWithItsMetadataConfiguration() throws EngineException {
        EngineBpmService service = register(WorkFlowActionName.FLOW_FORM_SUBMIT);
        assertRegistered(service, WorkFlowActionName.FLOW_FORM_SUBMIT);
        // TableDataEngineService.rows answers null for an id it never created, so a non-null map
        // proves that a configuration was saved and that its id was stored on the service.
        assertNotNull(tables.rows(service.getEngineServerId()));
    }

    @Test
    void saveMasterSlaveServiceStoresTheServiceWithItsMetadataConfiguration() throws EngineException {
        // Takes the master-slave path directly, then reloads the row with selectById, as register
        // does after saving a single table.
        Long id = configService.saveMasterSlaveService(WorkFlowActionName.FLOW_FORM_DELETE, EngineNameEnum.TABLE_DATA,
                new MasterSlaveColumnDefinedVO());
        EngineBpmService service = mapper.selectById(id);
        assertRegistered(service, WorkFlowActionName.FLOW_FORM_DELETE);
        assertNotNull(tables.rows(service.getEngineServerId()));
    }

    @Test
    void flowOnlyActionsStoreNoMetadataConfiguration() throws EngineException {
        EngineBpmService service = register(WorkFlowActionName.END_PROCESS);
        assertRegistered(service, WorkFlowActionName.END_PROCESS);
        // END_PROCESS is saved as a flow-only action, so no configuration is created and
        // engineServerId stays null.
        assertNull(service.getEngineServerId());
    }

    @Test
    void getBpmVisitorFindsTheActionsBeanAndRefusesAnEmptyAction() throws EngineException {
        assertInstanceOf(FlowFormSubmitEngineActionVisitor.class,
                BpmActionVisitorBeanUtil.getBpmVisitor(WorkFlowActionName.FLOW_FORM_SUBMIT));
        // An empty action name makes the lookup throw EngineException.
        assertThrows(EngineException.class, () -> BpmActionVisitorBeanUtil.getBpmVisitor(""));
    }
}
