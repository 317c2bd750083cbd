/*
 * Maps one row of the workflow service table through MyBatis-Plus, tying a service action name to
 * an engine name, a metadata service id, a tenant and a data status. BpmProxyConfigServiceImpl
 * fills and inserts these rows, and BpmProxyInvokeServiceImpl reads one back and hands it to a
 * BpmActionVisitor through accept.
 */
package com.garnedor.hussar.engine.bpm.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.garnedor.hussar.engine.bpm.visitor.BpmActionVisitor;
import com.garnedor.hussar.engine.metadata.exception.EngineException;
import com.garnedor.hussar.engine.metadata.model.InvokeResponse;
import com.garnedor.hussar.platform.core.base.entity.HussarBaseEntity;

import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

/**
 * <p>
 * 工作流服务类
 * </p>
 *
 */
@TableName("")
public class EngineBpmService extends HussarBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 唯一标识 主键
     */
    @ApiModelProperty(value = "")
    @TableId(value = "SERVICE_ID", type = IdType.ASSIGN_ID)
    private Long id;

    /**
     * 服务字段名
     */
    @ApiModelProperty(value = "")
    @TableField("ENGINE_NAME")
    private String engineName;

    /**
     * 服务id
     */
    @ApiModelProperty(value = "")
    @TableField("ENGINE_SERVICE_ID")
    private Long engineServerId;

    /**
     * 流程服务动作
     */
    @ApiModelProperty(value = "流程服务动作")
    @TableField("SERVICE_ACTION")
    private String serviceAction;

    /**
     * 租户ID
     */
    @ApiModelProperty(value = "")
    @TableField("TENANT_ID")
    private String tenantId;

    /**
     * 数据标记
     */
    @ApiModelProperty(value = "")
    @TableField("DATA_STATUS")
    private int status;


    /**
     * Callers pass null before insert so that IdType.ASSIGN_ID lets MyBatis-Plus generate the key,
     * which getId then returns.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    /**
     * Receives the id returned by the metadata configuration save; it stays null for the actions
     * BpmProxyConfigServiceImpl skips.
     */
    public void setEngineServerId(Long engineServerId) {
        this.engineServerId = engineServerId;
    }

    public String getServiceAction() {
        return serviceAction;
    }

    public void setServiceAction(String serviceAction) {
        this.serviceAction = serviceAction;
    }

    /**
     * Double dispatch: the visitor chosen for serviceAction gets this row and the caller's
     * parameters and builds the response; an EngineException from visit propagates to the caller.
     */
    public InvokeResponse accept(BpmActionVisitor visitor, Map<String, Object> params) throws EngineException {
        return visitor.visit(this, params);
    }

    /**
     * Backed by a primitive int, so an entity never given a status holds 0 rather than null.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Long getEngineServerId() {
        return engineServerId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getEngineName() {
        return engineName;
    }
}
