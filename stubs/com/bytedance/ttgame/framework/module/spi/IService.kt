// Stand-in for the game SDK framework's IService: the marker of a service that a module offers.
package com.bytedance.ttgame.framework.module.spi

interface IService
