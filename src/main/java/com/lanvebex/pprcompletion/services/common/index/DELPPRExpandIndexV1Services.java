package com.lanvebex.pprcompletion.services.common.index;

//************************************************************************************
public class DELPPRExpandIndexV1Services {

}
