package com.garnedor.hussar.engine.bpm.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garnedor.hussar.engine.bpm.model.EngineBpmService;

/**
 * <p>
 * 工作流业务服务Mapper 接口
 * </p>
 */
public interface EngineBpmServiceMapper extends BaseMapper<EngineBpmService> {

}
