package com.ixrenex.squad.entity.ai
