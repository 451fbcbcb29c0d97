package com.ixrenex.squad.network
