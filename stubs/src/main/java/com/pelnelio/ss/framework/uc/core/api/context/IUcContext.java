// Stand-in for the host platform: the working state of one project (its setup data, project state and log).
package com.pelnelio.ss.framework.uc.core.api.context;

import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.ss.framework.uc.core.api.project.state.IUcProjectState;

public interface IUcContext {

    IUcProjectState projectState();

    /** The setup data registered under id (e.g. IUcProject.SETUP_ID gives the project). */
    <T> T setupData(String id) throws UcException;

    IUnifiedLogger log();
}
