package com.seldaro.manhua.app

import tools.base.BaseApplication

class App : BaseApplication()
